/*
 * Registers a REST controller under /app.php/front-api/ticket-detail, tagged for the card-voucher
 * API group, with TicketDetailService injected into a package-private field.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.finance.service.TicketDetailService;

import io.swagger.annotations.Api;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "卡券接口")
@RestController
@RequestMapping("/app.php/front-api/ticket-detail")
public class TicketDetailController {

    @Autowired
    TicketDetailService ticketDetailService;

}
