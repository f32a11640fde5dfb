/*
 * Posts batches of MapMineLog entries to the mine log API; the inherited client logic hands each
 * batch to mineCall, which sends the batch's key-value maps for this client's mine.
 */
package jp.co.cyberagent.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.MineFailureResponse;
import jp.co.cyberagent.base.dto.mine.MapMineLog;

public class MapMineLogClient extends AbstractLogClient<MapMineLog> {
    private Mine mine;
    private MineLogApi service;

    public MapMineLogClient(Mine mine, MineLogApi service, EntityRepository<MapMineLog> repository, MapMineLog log) {
        super(mine, service, repository, log);
        this.mine = mine;
        this.service = service;
    }

    /**
     * Logs with a null or empty map are dropped, so three logs where one map is empty post two
     * maps, and a batch of only such logs posts an empty list.
     */
    @Override
    protected ApiCall<Void, MineFailureResponse> mineCall(List<MapMineLog> list){
        List<Map<String, Object>> maps = new ArrayList<>();
        for (MapMineLog log : list){
            if (log.map != null && log.map.size() > 0){
                maps.add(log.map);
            }
        }
        return service.postMineLogsTo(mine.mMineId, maps);
    }
}
