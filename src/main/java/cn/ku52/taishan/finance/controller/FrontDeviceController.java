/*
 * Serves the room device's front endpoints under /app.php/device-api/front. Each handler takes the
 * store id from AuthContext (through the operator or getUserId) and, where needed, the room id
 * from AuthContext.getRoomId(). It passes them to one service and wraps the service's return value
 * in a JsonResult. Read endpoints call straight through. Clean, clean-v2, occupy, cancel-occupy,
 * goods and goods-for-home first take a LockService lock, turn a LockException into a failed
 * JsonResult with a retry message, and release the lock in finally. Open and close go straight to
 * RoomOpenService without a lock.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.dto.ConsumeForHomeDto;
import cn.ku52.taishan.finance.dto.ConsumeRoomNoEndDto;
import cn.ku52.taishan.finance.dto.DeviceCleanDto;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.CallServeService;
import cn.ku52.taishan.finance.service.ConsumeService;
import cn.ku52.taishan.finance.service.ProjectService;
import cn.ku52.taishan.finance.service.RoomOccupyService;
import cn.ku52.taishan.finance.service.RoomOpenService;
import cn.ku52.taishan.finance.service.RoomService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 收银模块-上钟器
 */
@Api(tags = "收银模块-上钟器")
@RestController
@RequestMapping("/app.php/device-api/front")
public class FrontDeviceController {

    /**
     * Backs the read-only consumption queries (no-end, room-no-end, room, price-info,
     * consume-money and consume-for-home); none of those handlers takes a lock.
     */
    @Autowired
    ConsumeService consumeService;

    /**
     * Places goods orders, and also supplies the lock key used by the clean, clean-v2, goods and
     * goods-for-home handlers.
     */
    @Autowired
    BillService billService;

    /**
     * Lists hand numbers and opens and closes rooms; its three handlers call it without a lock.
     */
    @Autowired
    RoomOpenService roomOpenService;

    /**
     * Handles cleaning, the occupancy check, and occupying or cancelling occupation.
     */
    @Autowired
    RoomService roomService;

    /**
     * The id returned by acquire is the value each finally block hands back to release.
     */
    @Resource
    LockService lockService;

    /**
     * Used here only to derive the lock key for occupy and cancel-occupy.
     */
    @Resource
    RoomOccupyService roomOccupyService;

    @Autowired
    CallServeService callServeService;

    @Autowired
    GateService gateService;

    /**
     * Used only by the goods-info handler.
     */
    @Autowired
    ProjectService projectService;

    /**
     * 房间开房的手牌数据
     * @return
     */
    @GetMapping("/room-open-ing")
    @ApiOperation("房间开房的手牌数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, Object>>> roomOpenIng() {
        // The store id comes from the operator, and the room id is a string in AuthContext. A
        // missing or non-numeric room id makes Long.parseLong throw NumberFormatException before
        // the service is reached.
        return new JsonResult<>(
                roomOpenService.handNumber(
                        AuthContext.getOperator().getUserId(),
                        Long.parseLong(AuthContext.getRoomId())));
    }

    /**
     * 根据手牌开房
     * @return
     * @throws Exception
     */
    @PostMapping("/room-open")
    @ApiOperation("开房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomOpen(@RequestParam String handIds) throws Exception {
        // handIds is forwarded as one unparsed string, and the literal true is open's fourth
        // argument. Exceptions from open propagate, because the method declares throws Exception;
        // they are not turned into a failed JsonResult.
        return new JsonResult<>(
                roomOpenService.open(
                        AuthContext.getOperator(),
                        Long.parseLong(AuthContext.getRoomId()),
                        handIds, true),
                "",
                "开房成功");
    }

    /**
     * 房间关房
     * @return
     */
    @PostMapping("/room-close")
    @ApiOperation(value = "关房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomClose(@RequestParam String handIds) {
        // close takes handIds before the room id, which is the reverse of open's argument order.
        return new JsonResult<>(
                roomOpenService.close(
                        AuthContext.getOperator(),
                        handIds,
                        Long.parseLong(AuthContext.getRoomId())),
                "",
                "关房成功");
    }

    /**
     * 清洁
     * @return
     */
    @PostMapping("/clean")
    @ApiOperation("清洁")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> frontDeviceClean() {
        // Starts at 0 so finally has a value to pass to release even when acquire throws before
        // assigning it.
        long lockId = 0;
        // The key comes from AuthContext.getUserId(), not the operator's user id. It is built by
        // the same billService.lockKey call that clean-v2, goods and goods-for-home use.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // Every locked handler here passes the same 30 and 5000. If acquire throws
            // LockException, the service is never called.
            lockId = lockService.acquire(key, 30, 5000);
            // Passes the fixed status value 10. The service result becomes the data, followed by
            // an empty string and the success message.
            return new JsonResult<>(
                    roomService.updateWorkStatus(
                            AuthContext.getOperator(),
                            Long.parseLong(AuthContext.getRoomId()),
                            10),
                    "",
                    "操作成功");
        } catch (LockException e) {
            // Only LockException is caught here; any other exception from the service propagates
            // after finally has run.
            e.printStackTrace();
            // Tells the device the operation is too frequent and it should retry.
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            // Runs on every path. After a failed acquire, lockId is still its initial 0.
            lockService.release(lockId);
        }
    }


    /**
     * 清洁V2
     * @return
     */
    @PostMapping("/clean-v2")
    @ApiOperation("清洁V2")
    @Authorize({"gateway", "operator"})
    public JsonResult<DeviceCleanDto> frontDeviceCleanV2() {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Unlike clean, this calls cleanForDevice and returns its DeviceCleanDto as the data,
            // with no fixed success message.
            return new JsonResult<>(
                    roomService.cleanForDevice(
                            AuthContext.getOperator(),
                            Long.parseLong(AuthContext.getRoomId())));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }


    /**
     * 检测房间是否被占用
     * @return
     */
    @GetMapping("/room-is-occupy")
    @ApiOperation("检测房间是否被占用")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> deviceRoomIsOccupy() {
        // A plain read with no lock, so it can run while an occupy or cancel call holds its lock.
        return new JsonResult<>(
                roomService.deviceRoomIsOccupy(
                        AuthContext.getOperator().getUserId(),
                        Long.parseLong(AuthContext.getRoomId())));
    }

    /**
     * 上钟器房间占用
     * @return
     */
    @PostMapping("/occupy-room")
    @ApiOperation("占房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> frontDeviceOccupyRoom() {
        long lockId = 0;
        // The key comes from roomOccupyService rather than billService, so occupy and cancel use a
        // different key derivation from the clean and goods handlers.
        String key = roomOccupyService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Passes 10 to deviceOccupy. The cancel handler calls the same method with 20, and
            // that value and the message are the only differences.
            return new JsonResult<>(
                    roomService.deviceOccupy(
                            AuthContext.getOperator(),
                            Long.parseLong(AuthContext.getRoomId()),
                            10),
                    "",
                    "占用成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 上钟器房间取消占用
     * @return
     */
    @PostMapping("/cancel-occupy-room")
    @ApiOperation("取消占房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> frontDeviceCancelOccupyRoom() {
        long lockId = 0;
        String key = roomOccupyService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Same call as occupy, but with 20 instead of 10.
            return new JsonResult<>(
                    roomService.deviceOccupy(
                            AuthContext.getOperator(),
                            Long.parseLong(AuthContext.getRoomId()),
                            20),
                    "",
                    "取消占用成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 上钟器-商品下单
     * @return
     */
    @PostMapping("/goods")
    @ApiOperation("商品下单")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> frontDeviceGoods(@RequestParam(required = false) String code,
                                                            @RequestParam String handNumberCode,
                                                            @RequestParam String projectInfo,
                                                            @RequestParam(required = false) Long handId,
                                                            @RequestParam(required = false, defaultValue = "20") Integer handSource) throws Exception {
        // As in the other locked handlers, 0 is the value release sees if acquire fails.
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // handNumberCode and projectInfo are required, so Spring rejects a request without
            // them before this runs. code and handId may be null, and handSource is 20 when
            // omitted.
            return new JsonResult<>(
                    billService.deviceGoods(
                    AuthContext.getOperator(),
                    code,
                    handNumberCode,
                    projectInfo,
                            handId,
                            handSource));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 查询出门店2天内未落钟的消费数据
     * @return
     */
    @GetMapping("/no-end-consume")
    @ApiOperation("查询出门店2天内未落钟的消费数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ConsumeDto>> deviceNoEndConsume() {
        // Keyed only by the store id; no room id is read, so a bad room id in AuthContext does not
        // affect this query.
        return new JsonResult<>(
                consumeService.noEnd(
                        AuthContext.getOperator().getUserId()));
    }

    /**
     * 查询房间内所有正常消费数据
     * @return
     */
    @GetMapping("/room-no-end-consume")
    @ApiOperation("房间内所有正常消费数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ConsumeRoomNoEndDto>> deviceRoomNoEndConsume() {
        // Like no-end, this scopes the query by store id alone.
        return new JsonResult<>(
                consumeService.roomNoEnd(
                        AuthContext.getOperator().getUserId()));
    }

    /**
     * 房间信息
     * @return
     */
    @GetMapping("/room")
    @ApiOperation("房间信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, Object>>> deviceRoom() {
        // Returns room data for the operator's store without parsing a room id.
        return new JsonResult<>(
                consumeService.deviceRoom(
                        AuthContext.getOperator().getUserId()));
    }

    /**
     * 根据项目获取项目价格
     * @param projectId
     * @return
     */
    @PostMapping("/price-info-by-project")
    @ApiOperation("项目价格列表")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, String>>> devicePriceInfoByProject(@RequestParam Long projectId) {
        // projectId is required and must parse as a Long; otherwise Spring rejects the request
        // before the method runs.
        return new JsonResult<>(
                consumeService.devicePriceInfoByProject(
                        AuthContext.getOperator().getUserId(),
                        projectId));
    }

    /**
     * 房间的消费金额-首页
     * @return
     */
    @GetMapping("/consume-money-for-home")
    @ApiOperation("房间的消费金额-首页")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> deviceConsumeMoneyForHome() {
        // Returns the amount as a String built by the service, looked up by store id only.
        return new JsonResult<>(
                consumeService.deviceConsumeMoneyForHome(
                        AuthContext.getOperator().getUserId()));
    }

    /**
     * 上钟器房间的消费数据
     * @return
     */
    @GetMapping("/consume-for-home")
    @ApiOperation("房间的消费数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ConsumeForHomeDto>> deviceConsumeForHome() {
        // The home list comes back as ConsumeForHomeDto entries for the store id.
        return new JsonResult<>(
                consumeService.deviceConsumeForHome(
                        AuthContext.getOperator().getUserId()));
    }


    /**
     * 上钟器-商品下单 （首页加茶水）
     * @return
     */
    @PostMapping("/goods-for-home")
    @ApiOperation("首页加茶水")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> deviceGoodsForHome(@RequestParam(required = false) String code,
                                                            @RequestParam(required = false) String handNumberCode,
                                                            @RequestParam String projectInfo) throws Exception {
        long lockId = 0;
        // Uses the same billService.lockKey derivation as the goods handler, so goods and
        // goods-for-home for one user id compete for a key built the same way.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Unlike goods, handNumberCode is optional here, and no handId or handSource is
            // passed.
            return new JsonResult<>(
                    billService.deviceGoodsForHome(
                            AuthContext.getOperator(),
                            code,
                            handNumberCode,
                            projectInfo));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 商品信息(info)
     * @return
     */
    @GetMapping("/goods-info")
    @ApiOperation("商品信息(info)")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ProjectInfo>> goodsInfo() {
        // Item info for the device, looked up by the operator's store id with no lock.
        return new JsonResult<>(
                projectService.goodsInfoForDevice(
                        AuthContext.getOperator().getUserId()));
    }
}
