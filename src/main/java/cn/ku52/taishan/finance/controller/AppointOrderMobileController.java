/*
 * Registers the mobile appointment-order route prefix as a REST controller but declares no handler
 * methods, so it serves no requests under that prefix.
 */
package cn.ku52.taishan.finance.controller;

import io.swagger.annotations.Api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块-mobile")
@RestController
@RequestMapping("/app.php/mobile-app/appoint-order")
public class AppointOrderMobileController {


}
