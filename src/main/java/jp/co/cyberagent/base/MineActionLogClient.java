/*
 * Binds AbstractLogClient to ActionLog entries, passing the Mine instance, the log API, the
 * repository and the log straight to the parent constructor.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.mine.ActionLog;

public class MineActionLogClient extends AbstractLogClient<ActionLog> {
    public MineActionLogClient(Mine mine, MineLogApi api, EntityRepository<ActionLog> repository, ActionLog log) {
        super(mine, api, repository, log);
    }
}
