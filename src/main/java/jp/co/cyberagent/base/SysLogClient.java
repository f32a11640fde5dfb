/*
 * Log client for SysLog entries that adds nothing to AbstractLogClient, so all of its behaviour
 * comes from that base class.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.mine.SysLog;

public class SysLogClient extends AbstractLogClient<SysLog> {
    public SysLogClient(Mine mine, MineLogApi service, EntityRepository<SysLog> repository, SysLog sysLog) {
        super(mine, service, repository, sysLog);
    }
}
