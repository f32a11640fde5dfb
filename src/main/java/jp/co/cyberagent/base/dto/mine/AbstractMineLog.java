/*
 * Base for log records that carry a mine_id; ActionLog, MapMineLog and SysLog all extend it.
 */
package jp.co.cyberagent.base.dto.mine;

import jp.co.cyberagent.base.database.Entity;

public abstract class AbstractMineLog extends Entity {

    public String mine_id;

}
