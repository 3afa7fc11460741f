/*
 * Fetches a ticket's detail map by code through the basic module client, and turns an unsuccessful
 * result into an exception.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.common.api.JsonResult;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketDetailService {

    @Autowired
    BasicClient basicClient;

    /**
     * 优惠券详情
     *
     * @param code
     * @return 优惠券详情数据
     */
    public Map<String, Object> moneyByCode(final String code) {
        JsonResult<Map<String, Object>> jsonResult = basicClient.ticketDetailFindOneByCode(code);
        // A failed response throws, with the module's message appended, instead of returning null
        // data.
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        return jsonResult.getData();
    }
}
