/*
 * Serves a store's service points and their call requests. findById loads one point.
 * noHandleByRoom gathers the calls a point should see, using one of two rule sets chosen by a
 * dictionary flag. yesHandle and noHandle list handled and pending calls and turn stored image
 * paths into storage URLs. roomList merges room data from the basic module with local consume
 * records to mark busy rooms. All queries are scoped by the store ID passed as userId.
 */
package cn.ku52.taishan.finance.service;

import cn.hutool.core.bean.BeanUtil;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.RoomTrendsDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.service.storage.StorageService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.ButteryRoomDto;
import cn.ku52.taishan.finance.dto.CallServeDto;
import cn.ku52.taishan.finance.dto.CallServeNoHandleDto;
import cn.ku52.taishan.finance.dto.inner.ButteryDto;
import cn.ku52.taishan.finance.mapper.ButteryManageMapper;
import cn.ku52.taishan.finance.mapper.ButteryMapper;
import cn.ku52.taishan.finance.mapper.ButteryNoticeMapper;
import cn.ku52.taishan.finance.mapper.CallServeMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.model.Buttery;
import cn.ku52.taishan.finance.model.ButteryNotice;
import cn.ku52.taishan.finance.model.CallServe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ButteryService {

    @Autowired
    CommonService commonService;

    @Autowired
    CallServeMapper callServeMapper;

    @Autowired
    BasicClient basicClient;

    @Resource
    ButteryNoticeMapper butteryNoticeMapper;

    @Resource
    ButteryMapper butteryMapper;

    @Resource
    ButteryManageMapper butteryManageMapper;

    @Resource
    ConsumeMapper consumeMapper;

    @Autowired
    StorageService storageService;


    /**
     * 根据ID查询
     *
     * @param userId 门店ID
     * @param id 出品点ID
     * @return
     */
    public ButteryDto findById(long userId, long id) {
        // Both IDs must be positive; zero or negative values are rejected before any query runs.
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (id <= 0) {
            throw new ValidationException("ID不允许为空");
        }
        Buttery buttery = butteryMapper.findOneById(userId, id);
        // A missing row yields null rather than an exception, so callers must check for it.
        if (buttery == null) {
            return null;
        }
        return BeanUtil.toBean(buttery, ButteryDto.class);
    }

    /**
     * 出品点单个包件
     * 查询物品信息内容
     *
     * @param userId   门店ID
     * @param butteryId 出品点ID
     * @return
     */
    public List<CallServeDto> noHandleByRoom(long userId, long butteryId) {
        List<CallServeDto> list = new ArrayList<>();
        // Dictionary entry 4690 picks the rule set. A value of 1 uses the manage-table relations
        // and returns early. Any other number uses the notice rules below. A non-numeric value
        // makes parseInt throw.
        String dictionary = commonService.dictionaryFindByTypeId(userId, 4690L);
        if (Integer.parseInt(dictionary) == 1) {
            List<Integer> typeList = butteryManageMapper.findTypeListByButteryId(userId, butteryId);
            // Only the emptiness of the type list is used. A point with no configured types gets
            // an empty list without the relation queries running.
            if (typeList.size() == 0) {
                return list;
            }
            // Relation kinds 30, 10 and 20 return the IDs passed as room, project and service IDs
            // respectively. Each pending-call query runs only when its ID list is non-empty.
            List<Long> roomIds = butteryManageMapper.findRelationIdsByButteryId(userId, butteryId, 30);
            if (roomIds.size() > 0) {
                list.addAll(callServeMapper.findLPendingListByRoomIds(userId, roomIds).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            }
            List<Long> projectIds = butteryManageMapper.findRelationIdsByButteryId(userId, butteryId, 10);
            if (projectIds.size() > 0) {
                list.addAll(callServeMapper.findPendingListByProjectIds(userId, projectIds).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            }
            List<Long> serviceIds = butteryManageMapper.findRelationIdsByButteryId(userId, butteryId, 20);
            if (serviceIds.size() > 0) {
                list.addAll(callServeMapper.findPendingListByServiceIds(userId, serviceIds).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            }
            return list;
        }
        // When findIdByButteryId returns a row ID, every type 10 call in the store is included.
        // Otherwise only the calls matching this point's kind 10 notices are included.
        Long id = butteryNoticeMapper.findIdByButteryId(userId, butteryId);
        if (id == null) {
            // Distinct kind 10 notice values are queried as service IDs in one call. If there are
            // none, each kind 10 notice row is matched by its own room and value pair.
            List<Long> typeValueList = butteryNoticeMapper.findTypeValueListByButteryIdAndType(userId, butteryId, 10).stream().distinct().collect(Collectors.toList());
            if (typeValueList.size() > 0) {
                list.addAll(callServeMapper.findListByServiceIds(userId, typeValueList).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            } else {
                List<ButteryNotice> butteryNoticeList = butteryNoticeMapper.findListByButteryId(userId, butteryId, 10);
                for (ButteryNotice butteryNotice : butteryNoticeList) {
                    list.addAll(callServeMapper.findListByRoomIdAndServiceId(userId, butteryNotice.getRoomId(), butteryNotice.getTypeValue()).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
                }
            }
        } else {
            list.addAll(callServeMapper.findListByUserIdAndType(userId, 10).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
        }
        // Kind 20 notices are handled the same way: distinct values are used as project IDs, with
        // a per-notice room and project fallback when the list is empty.
        List<Long> projectIds = butteryNoticeMapper.findTypeValueListByButteryIdAndType(userId, butteryId, 20).stream().distinct().collect(Collectors.toList());
        if (projectIds.size() > 0) {
            list.addAll(callServeMapper.findListByProjectIdsForGoods(userId, projectIds).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
        } else {
            List<ButteryNotice> butteryNoticeList = butteryNoticeMapper.findListByButteryId(userId, butteryId, 20);
            for (ButteryNotice butteryNotice : butteryNoticeList) {
                list.addAll(callServeMapper.findListByRoomIdAndProjectId(userId, butteryNotice.getRoomId(), butteryNotice.getTypeValue()).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            }
        }
        // Kind 30 notice values are resolved through the basic module into project IDs before
        // calls are queried.
        List<Long> projectTypeList = butteryNoticeMapper.findTypeValueListByButteryIdAndType(userId, butteryId, 30).stream().distinct().collect(Collectors.toList());
        if (projectTypeList.size() > 0) {
            JsonResult<List<Long>> jsonResult = basicClient.projectFindIdsByTypeList(userId, projectTypeList);
            // A failed remote result aborts the whole listing with the module's message, and
            // nothing gathered so far is returned.
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("basic模块接口错误:" + jsonResult.getMessage());
            }
            // An empty ID list from the basic module skips the query, because an empty list would
            // add nothing.
            if (jsonResult.getData().size() > 0) {
                list.addAll(callServeMapper.findListByProjectIdsForGoods(userId, jsonResult.getData()).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            }
        } else {
            List<ButteryNotice> butteryNoticeList = butteryNoticeMapper.findListByButteryId(userId, butteryId, 30);
            for (ButteryNotice butteryNotice : butteryNoticeList) {
                list.addAll(callServeMapper.findListByRoomIdAndProjectId(userId, butteryNotice.getRoomId(), butteryNotice.getTypeValue()).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            }
        }
        // A voice notice row for this point includes every type 40 call in the store. Without one,
        // only voice calls from the point's notice rooms are added.
        Long idForVoice = butteryNoticeMapper.findIdByButteryIdAndTypeVoice(userId, butteryId);
        if (idForVoice != null) {
            list.addAll(callServeMapper.findListByUserIdAndType(userId, 40).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
        } else {
            List<Long> roomIds = butteryNoticeMapper.findRoomIdsByButteryId(userId, butteryId);
            if (roomIds.size() > 0) {
                list.addAll(callServeMapper.findListByRoomIdsForVoice(userId, roomIds).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList()));
            }
        }
        // The same call can be gathered by more than one branch above. The list is therefore
        // filtered through CommonService.distinctByKey on the call ID before it is returned.
        return list.stream().filter(CommonService.distinctByKey(CallServeDto::getId)).collect(Collectors.toList());
    }

    /**
     * 根据营业时间查询已处理项目
     *
     * @param userId
     * @return
     */
    public List<CallServeNoHandleDto> yesHandle(long userId) {
        // Handled calls are limited to the store's current business date.
        String businessDate = commonService.getBusinessDate(userId);
        // The window runs from 00:00:00 to 23:59:59 of that date, both parsed with the same
        // pattern. For example, "2000-01-01" covers that whole calendar day in whatever time zone
        // dateToLong uses.
        long start = commonService.dateToLong("yyyy-MM-dd HH:mm:ss", businessDate + " 00:00:00");
        long end = commonService.dateToLong("yyyy-MM-dd HH:mm:ss", businessDate + " 23:59:59");
        return callServeMapper.findHandleListByUserId(userId, start, end).stream()
                .sorted(Comparator.comparingLong(CallServe::getId).reversed()).map(item -> {
                    CallServeNoHandleDto dto = BeanUtil.toBean(item, CallServeNoHandleDto.class);
                    dto.setStatusString(CallServe.getStatusString(dto.getStatus()));
                    // Only type 30 calls carry a storage path in serviceValue; other types and
                    // empty values are returned unchanged.
                    if(item.getType() != 30){
                        return dto;
                    }
                    if(StringUtils.isEmpty(dto.getServiceValue())){
                        return dto;
                    }
                    if(!dto.getServiceValue().startsWith("http")){
                        // Values already starting with "http" are kept. Otherwise leading slashes
                        // are stripped and the value is prefixed with "callServe/", so "/a.png"
                        // and "//a.png" both become "callServe/a.png" before storageService.url
                        // builds the link.
                        dto.setServiceValue(storageService.url("callServe/"+(dto.getServiceValue()).replaceFirst("^//*",""),"s"));
                    }
                    return dto;
                }).collect(Collectors.toList());
    }

    /**
     * 待处理列表
     *
     * @param userId 用户ID
     * @return
     */
    public List<CallServeNoHandleDto> noHandle(long userId) {
        // Pending calls are ordered by ascending ID, oldest first, unlike the descending order in
        // yesHandle. The serviceValue conversion is the same.
        return callServeMapper.findPendingListByUserId(userId).stream().sorted(Comparator.comparingLong(CallServe::getId)).map(item -> {
            CallServeNoHandleDto dto = BeanUtil.toBean(item, CallServeNoHandleDto.class);
            dto.setStatusString(CallServe.getStatusString(dto.getStatus()));
            if(item.getType() != 30){
                return dto;
            }
            if(StringUtils.isEmpty(dto.getServiceValue())){
                return dto;
            }
            if(!dto.getServiceValue().startsWith("http")){
                dto.setServiceValue(storageService.url("callServe/"+(dto.getServiceValue()).replaceFirst("^//*",""),"s"));
            }
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * 房间列表
     *
     * @param userId
     * @return
     */
    public List<ButteryRoomDto> roomList(long userId) {
        JsonResult<List<RoomTrendsDto>> jsonResult = basicClient.roomTrends(userId);
        if (!jsonResult.isSuccess()) {
            // A failed remote call throws with the module's message, so no partial room list is
            // returned.
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // Rooms are ordered by number through commonService.sortString with mode 1. Each room is
        // then copied into ButteryRoomDto by a JSON round trip, so fields carry over by name.
        List<ButteryRoomDto> list = jsonResult.getData().stream().sorted((o1, o2) -> {
            return commonService.sortString(o1.getNumber(),o2.getNumber(),1);
        }).map(item -> JsonUtil.strToObj(JsonUtil.objToStr(item), ButteryRoomDto.class)).
                collect(Collectors.toList());
        // An empty room list returns early, which skips the consume query.
        if (list.size() == 0) {
            return list;
        }
        // Rooms whose ID appears in the store's consume records are marked busy with 1; the rest
        // keep the DTO's default. List.contains is a linear scan, so the cost grows with rooms
        // times consume room IDs.
        List<Long> roomIds = consumeMapper.findRoomIdsByUserId(userId);
        for (ButteryRoomDto butteryRoomDto : list) {
            if (roomIds.contains(butteryRoomDto.getId())) {
                butteryRoomDto.setBusy(1);
            }
        }
        return list;
    }
}
