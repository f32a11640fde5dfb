/*
 * Extra user attributes of an action log, reached through ActionLogUser.attribute.
 */
package jp.co.cyberagent.base.dto.mine;

public class ActionLogUserAttribute {

    /**
     * サービスのユーザーID
     */
    public String service_user_id;

}
