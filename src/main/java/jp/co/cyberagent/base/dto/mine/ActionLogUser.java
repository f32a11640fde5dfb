/*
 * User part of an action log; attribute is created eagerly, while active_user starts false.
 */
package jp.co.cyberagent.base.dto.mine;

public class ActionLogUser {

    public String as_user_id;

    public ActionLogUserAttribute attribute = new ActionLogUserAttribute();

    /**
     * アクティブフラグ
     */
    public boolean active_user;

}
