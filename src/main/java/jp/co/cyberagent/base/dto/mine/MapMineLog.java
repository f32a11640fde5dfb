/*
 * Log record whose whole payload is an untyped map, plus the inherited mine_id.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.Map;

public class MapMineLog extends AbstractMineLog {

    public Map map;

}
