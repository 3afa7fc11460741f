/*
 * Looks up a room's default booking for a store and returns it as a RoomBookingDto, or null when
 * there is none. Fields are copied by ModelMapper. The class also builds a per-store lock key
 * string.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.finance.dto.RoomBookingDto;
import cn.ku52.taishan.finance.mapper.RoomBookingMapper;
import cn.ku52.taishan.finance.model.RoomBooking;

import javax.annotation.Resource;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoomBookingService {

    /**
     * 按门店生成锁的键
     */
    public String lockKey(long userId) {
        // There is one key per store, shared by all its rooms. For example, userId 42 gives
        // "room_booking:42".
        return "room_booking:" + userId;
    }

    @Resource
    RoomBookingMapper roomBookingMapper;
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    BasicClient basicClient;
    @Autowired
    CommonService commonService;
    @Autowired
    RoomBookingService roomBookingService;
    @Autowired
    ModelMapper modelMapper;

    public RoomBookingDto findDefaultByRoomId(long userId, long roomId) {
        RoomBooking roomBooking = roomBookingMapper.findDefaultByRoomId(userId, roomId);
        // Callers must handle null, because no empty DTO is produced.
        if (roomBooking == null) {
            return null;
        }
        return modelMapper.map(roomBooking, RoomBookingDto.class);
    }

}
