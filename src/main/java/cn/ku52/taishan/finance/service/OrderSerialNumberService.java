/*
 * Hands out per-store, per-day order numbers from a counter row keyed by store id and date,
 * appending a transfer record of each counter change to the caller's list.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.entity.Transfer;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.OrderSerialNumberMapper;
import cn.ku52.taishan.finance.model.OrderSerialNumber;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderSerialNumberService {

    @Autowired
    CommonService commonService;

    @Resource
    OrderSerialNumberMapper orderSerialNumberMapper;

    public String createOrderNumber(long userId, List<Transfer> transferList, String date, long now) {
        OrderSerialNumber orderSerialNumber = orderSerialNumberMapper.findNumberByDate(userId, date);
        // An existing row is bumped by one and recorded as an update, with conditionData
        // serialized before the setters so it keeps the old number; the first order of a day
        // inserts a row at 1, recorded as a create with empty conditionData.
        int number;
        if (orderSerialNumber != null) {
            number = orderSerialNumber.getNumber() + 1;
            int orderSerialNumberUpdateRes = orderSerialNumberMapper.updateNumberById(orderSerialNumber.getId(), number, now);
            if (orderSerialNumberUpdateRes == 0) {
                throw new RuntimeException("操作失败");
            }
            Transfer transfer = Transfer.builder().userId(userId).type("order_serial_number:update")
                    .conditionData(JsonUtil.objToStr(orderSerialNumber))
                    .build();
            orderSerialNumber.setNumber(number);
            orderSerialNumber.setUpdatedAt(now);
            transfer.setData(JsonUtil.objToStr(orderSerialNumber));
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("number", orderSerialNumber.getNumber());
                put("updated_at", orderSerialNumber.getUpdatedAt());
            }};
            transfer.setModifyData(JsonUtil.objToStr(modifyData));
            transferList.add(transfer);
        } else {
            number = 1;
            OrderSerialNumber orderSerialNumberCreate = OrderSerialNumber.builder()
                    .createdAt(now)
                    .updatedAt(now)
                    .date(date)
                    .userId(userId)
                    .number(number)
                    .build();
            int orderSerialNumberRes = orderSerialNumberMapper.insert(orderSerialNumberCreate);
            if (orderSerialNumberRes == 0) {
                throw new RuntimeException("操作失败");
            }
            transferList.add(Transfer.builder().userId(userId).type("order_serial_number:create")
                    .data(JsonUtil.objToStr(orderSerialNumberCreate))
                    .modifyData(JsonUtil.objToStr(orderSerialNumberCreate))
                    .conditionData("")
                    .build());
        }
        // Store id padded to four digits, the yyyy-MM-dd date reformatted as yyMMdd, then the
        // counter padded to four digits: store 12 with counter 7 gives 0012, six date digits,
        // 0007. %04d pads but never truncates, so values above 9999 lengthen the string.
        return String.format("%04d", userId) + new SimpleDateFormat("yyMMdd").format(commonService.dateStrToDate("yyyy-MM-dd", date)) + String.format("%04d", number);
    }

}
