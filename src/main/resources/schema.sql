-- Tables of the finance service; Spring runs this at every start.
-- Times are unix seconds; money DECIMAL(12,2), quantities DECIMAL(12,1).

CREATE TABLE IF NOT EXISTS `pre_auto_consume` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `type` INT DEFAULT 0,
    `consume_id` VARCHAR(64) DEFAULT '',
    `project_id` BIGINT DEFAULT 0,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_back_bill` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `bill_id` VARCHAR(64) DEFAULT '',
    `employee_id` BIGINT DEFAULT 0,
    `type` INT DEFAULT 0,
    `remark` VARCHAR(500) DEFAULT '',
    `clear_time` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_bill_id` (`bill_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_batch` (
    `id` VARCHAR(64) NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_bill` (
    `id` VARCHAR(64) NOT NULL,
    `batch_id` VARCHAR(64) DEFAULT '',
    `user_id` BIGINT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `hand_id` BIGINT DEFAULT 0,
    `service_type` INT DEFAULT 0,
    `total_person` INT DEFAULT 0,
    `type_id` BIGINT DEFAULT 0,
    `member_id` BIGINT DEFAULT 0,
    `remark` VARCHAR(500) DEFAULT '',
    `status` INT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_status` (`user_id`, `status`),
    KEY `idx_hand_id` (`hand_id`),
    KEY `idx_batch_id` (`batch_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_bill_transfer` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `type` INT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `transfer_bill_id` VARCHAR(64) DEFAULT '',
    `receive_bill_id` VARCHAR(64) DEFAULT '',
    `consume_id` VARCHAR(64) DEFAULT '',
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_buttery` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `name` VARCHAR(255) DEFAULT '',
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_buttery_manage` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `buttery_id` BIGINT DEFAULT 0,
    `type` INT DEFAULT 0,
    `relation_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_buttery_id` (`buttery_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_buttery_notice` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `notice_type` INT DEFAULT 0,
    `type_value` BIGINT DEFAULT 0,
    `buttery_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_buttery_id` (`buttery_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_call_serve` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `type` INT DEFAULT 0,
    `consume_id` VARCHAR(64) DEFAULT '',
    `project_id` BIGINT DEFAULT 0,
    `hand_id` BIGINT DEFAULT 0,
    `hand_number` VARCHAR(64) DEFAULT '',
    `room_id` BIGINT DEFAULT 0,
    `room_number` VARCHAR(64) DEFAULT '',
    `room_name` VARCHAR(255) DEFAULT '',
    `service_id` BIGINT DEFAULT 0,
    `service_value` VARCHAR(255) DEFAULT '',
    `quantity` INT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `handle_employee_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `source` VARCHAR(64) DEFAULT '',
    `print_at` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_status` (`user_id`, `status`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_clean_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `clean_employee_id` BIGINT DEFAULT 0,
    `clean_at` BIGINT DEFAULT 0,
    `finish_employee_id` BIGINT DEFAULT 0,
    `finish_at` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `created_at` VARCHAR(32) DEFAULT '',
    `updated_at` VARCHAR(32) DEFAULT '',
    PRIMARY KEY (`id`),
    KEY `idx_room_id` (`room_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_consume` (
    `id` VARCHAR(64) NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `bill_id` VARCHAR(64) DEFAULT '',
    `base_price` DECIMAL(12,2) DEFAULT 0.00,
    `allow_discount` INT DEFAULT 0,
    `price_plan_id` BIGINT DEFAULT 0,
    `price` DECIMAL(12,2) DEFAULT 0.00,
    `discount_money` DECIMAL(12,2) DEFAULT 0.00,
    `project_id` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `service_type` INT DEFAULT 0,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `star_level` BIGINT DEFAULT 0,
    `clock_type` INT DEFAULT 0,
    `service_begin` BIGINT DEFAULT 0,
    `service_end` BIGINT DEFAULT 0,
    `service_time` INT DEFAULT 0,
    `modify_money` DECIMAL(12,2) DEFAULT 0.00,
    `status` INT DEFAULT 0,
    `pay` INT DEFAULT 0,
    `remark` INT DEFAULT 0,
    `sell_employee_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `finish_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_bill_id` (`bill_id`),
    KEY `idx_user_status` (`user_id`, `status`),
    KEY `idx_room_id` (`room_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_consume_info` (
    `consume_id` VARCHAR(64) NOT NULL,
    `create_employee_id` BIGINT DEFAULT 0,
    `cancel_employee_id` BIGINT DEFAULT 0,
    `cancel_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_consume_lock` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `consume_id` VARCHAR(64) DEFAULT '',
    `employee_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_consume_price` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `consume_id` VARCHAR(64) DEFAULT '',
    `pre_price` DECIMAL(12,2) DEFAULT 0.00,
    `price` DECIMAL(12,2) DEFAULT 0.00,
    `employee_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_consume_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `consume_id` VARCHAR(64) DEFAULT '',
    `type` INT DEFAULT 0,
    `hand` VARCHAR(255) DEFAULT '',
    `hand_id` BIGINT DEFAULT 0,
    `room` VARCHAR(255) DEFAULT '',
    `room_id` BIGINT DEFAULT 0,
    `employee` VARCHAR(500) DEFAULT '',
    `employee_ids` VARCHAR(500) DEFAULT '',
    `project` VARCHAR(255) DEFAULT '',
    `project_id` BIGINT DEFAULT 0,
    `before_quantity` DECIMAL(12,1) DEFAULT 0.0,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `clock_type_string` VARCHAR(64) DEFAULT '',
    `clock_type` INT DEFAULT 0,
    `begin_time` BIGINT DEFAULT 0,
    `end_time` BIGINT DEFAULT 0,
    `bill_time` BIGINT DEFAULT 0,
    `bill_employee` BIGINT DEFAULT 0,
    `remark` VARCHAR(500) DEFAULT '',
    `operate_type` INT DEFAULT 0,
    `operator` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_discount_tag` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `tag` VARCHAR(128) DEFAULT '',
    `content` TEXT,
    `valid_end` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_tag` (`tag`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_door_hand` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `hand_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_hand_id` (`hand_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_employee_comment` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `order_id` VARCHAR(64) DEFAULT '',
    `employee_id` BIGINT DEFAULT 0,
    `star_level` BIGINT DEFAULT 0,
    `score` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_order_id` (`order_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_employee_date_confirm` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `date` VARCHAR(32) DEFAULT '',
    `status` INT DEFAULT 0,
    `operate_employee_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_employee_date` (`employee_id`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_employee_remind` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `bill_id` VARCHAR(64) DEFAULT '',
    `employee_id` BIGINT DEFAULT 0,
    `employee_number` VARCHAR(64) DEFAULT '',
    `employee_name` VARCHAR(255) DEFAULT '',
    `room_id` BIGINT DEFAULT 0,
    `clock_number` VARCHAR(64) DEFAULT '',
    `room_number` VARCHAR(64) DEFAULT '',
    `room_name` VARCHAR(255) DEFAULT '',
    `end_time` BIGINT DEFAULT 0,
    `remind_time` BIGINT DEFAULT 0,
    `call_time` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_status` (`user_id`, `status`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_member_category` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `name` VARCHAR(255) DEFAULT '',
    `check_type` INT DEFAULT 0,
    `min_value` DECIMAL(12,2) DEFAULT 0.00,
    `max_value` DECIMAL(12,2) DEFAULT 0.00,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_order` (
    `id` VARCHAR(64) NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `number` VARCHAR(64) DEFAULT '',
    `total_fee` DECIMAL(12,2) DEFAULT 0.00,
    `project_fee` DECIMAL(12,2) DEFAULT 0.00,
    `service_fee` DECIMAL(12,2) DEFAULT 0.00,
    `room_fee` DECIMAL(12,2) DEFAULT 0.00,
    `tip_fee` DECIMAL(12,2) DEFAULT 0.00,
    `surcharge_fee` DECIMAL(12,2) DEFAULT 0.00,
    `member_id` BIGINT DEFAULT 0,
    `card_id` BIGINT DEFAULT 0,
    `percentage` INT DEFAULT 100,
    `discount` DECIMAL(12,2) DEFAULT 0.00,
    `small_change` DECIMAL(12,2) DEFAULT 0.00,
    `employee_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `payment_status` INT DEFAULT 0,
    `split_bill` INT DEFAULT 0,
    `remark` VARCHAR(500) DEFAULT '',
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `finish_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_order_bill` (
    `user_id` BIGINT DEFAULT 0,
    `order_id` VARCHAR(64) DEFAULT '',
    `bill_id` VARCHAR(64) DEFAULT '',
    KEY `idx_order_id` (`order_id`),
    KEY `idx_bill_id` (`bill_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_order_consume` (
    `user_id` BIGINT DEFAULT 0,
    `order_id` VARCHAR(64) DEFAULT '',
    `consume_id` VARCHAR(64) DEFAULT '',
    `is_prepay` INT DEFAULT 0,
    KEY `idx_order_id` (`order_id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_order_execution` (
    `id` BIGINT NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `order_id` VARCHAR(64) DEFAULT '',
    `data` MEDIUMTEXT,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_order_id` (`order_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_order_free_consume` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `order_id` VARCHAR(64) DEFAULT '',
    `consume_id` VARCHAR(64) DEFAULT '',
    `project_id` BIGINT DEFAULT 0,
    `price` DECIMAL(12,2) DEFAULT 0.00,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_order_id` (`order_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_order_lock` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `order_id` VARCHAR(64) DEFAULT '',
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_order_id` (`order_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_order_serial_number` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `date` VARCHAR(32) DEFAULT '',
    `number` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_date` (`user_id`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_payment` (
    `id` VARCHAR(64) NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `type` INT DEFAULT 0,
    `order_id` VARCHAR(64) DEFAULT '',
    `recharge_id` INT DEFAULT 0,
    `expend_record_id` VARCHAR(64) DEFAULT '',
    `ticket_use_id` INT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `pay_type_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `money` DECIMAL(12,2) DEFAULT 0.00,
    `real_money` DECIMAL(12,2) DEFAULT 0.00,
    `change_money` DECIMAL(12,2) DEFAULT 0.00,
    `remark` VARCHAR(500) DEFAULT '',
    `deduct_times` DECIMAL(12,1) DEFAULT 0.0,
    `project_content` TEXT,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_order_id` (`order_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_prepay_bill` (
    `bill_id` VARCHAR(64) NOT NULL,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`bill_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_project_info` (
    `project_id` BIGINT NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `shelf_status` VARCHAR(16) DEFAULT 'on',
    `is_limit` VARCHAR(16) DEFAULT 'no',
    `remain_quantity` DECIMAL(12,1) DEFAULT 0.0,
    `created_at` VARCHAR(32) DEFAULT '',
    `updated_at` VARCHAR(32) DEFAULT '',
    PRIMARY KEY (`project_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_remark_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `bill_id` VARCHAR(64) DEFAULT '',
    `employee_id` BIGINT DEFAULT 0,
    `hand_id` BIGINT DEFAULT 0,
    `remark` VARCHAR(500) DEFAULT '',
    `pre_remark` VARCHAR(500) DEFAULT '',
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_room_booking` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `name` VARCHAR(255) DEFAULT '',
    `mobile` VARCHAR(32) DEFAULT '',
    `person` INT DEFAULT 0,
    `booking_time` VARCHAR(32) DEFAULT '',
    `remark` VARCHAR(500) DEFAULT '',
    `booking_employee_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `handle_at` BIGINT DEFAULT 0,
    `handle_employee_id` BIGINT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_room_id` (`room_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_room_clean` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `date` VARCHAR(32) DEFAULT '',
    `num` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `create_employee_id` BIGINT DEFAULT 0,
    `clean_employee_id` BIGINT DEFAULT 0,
    `clean_at` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_room_id` (`room_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_room_occupy` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_room_id` (`room_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_room_open` (
    `id` VARCHAR(64) NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `bill_id` VARCHAR(64) DEFAULT '',
    `room_id` BIGINT DEFAULT 0,
    `open_time` BIGINT DEFAULT 0,
    `close_time` BIGINT DEFAULT 0,
    `open_employee_id` BIGINT DEFAULT 0,
    `close_employee_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_room_id` (`room_id`),
    KEY `idx_bill_id` (`bill_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_room_open_detail` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `room_open_id` VARCHAR(64) DEFAULT '',
    `type` INT DEFAULT 0,
    `consume_id` VARCHAR(64) DEFAULT '',
    `project_id` BIGINT DEFAULT 0,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_room_open_id` (`room_open_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_room_project` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `project_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_room_id` (`room_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_room_remark` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `room_id` BIGINT DEFAULT 0,
    `content` VARCHAR(1000) DEFAULT '',
    `operator` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_room_id` (`room_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_sell_consume` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `consume_id` VARCHAR(64) DEFAULT '',
    `project_id` BIGINT DEFAULT 0,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `star_level` BIGINT DEFAULT 0,
    `clock_type` INT DEFAULT 0,
    `service_type` INT DEFAULT 0,
    `sell_employee_id` BIGINT DEFAULT 0,
    `status` INT DEFAULT 0,
    `consume_created_at` BIGINT DEFAULT 0,
    `finish_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_timeout_add_consume` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT DEFAULT 0,
    `consume_id` VARCHAR(64) DEFAULT '',
    `timeout_at` BIGINT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pre_work` (
    `id` VARCHAR(64) NOT NULL,
    `user_id` BIGINT DEFAULT 0,
    `bill_id` VARCHAR(64) DEFAULT '',
    `consume_id` VARCHAR(64) DEFAULT '',
    `project_id` BIGINT DEFAULT 0,
    `service_type` INT DEFAULT 0,
    `star_level` BIGINT DEFAULT 0,
    `clock_type` INT DEFAULT 0,
    `employee_id` BIGINT DEFAULT 0,
    `quantity` DECIMAL(12,1) DEFAULT 0.0,
    `status` INT DEFAULT 0,
    `created_at` BIGINT DEFAULT 0,
    `updated_at` BIGINT DEFAULT 0,
    `clear_time` BIGINT DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_consume_id` (`consume_id`),
    KEY `idx_employee_id` (`employee_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Transfer records (cn.ku52.taishan.common.mapper.TransferMapper).
CREATE TABLE IF NOT EXISTS `transfer` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `type` VARCHAR(64) NOT NULL DEFAULT '',
    `business_type` VARCHAR(128) NOT NULL DEFAULT '',
    `data` LONGTEXT,
    `modify_data` LONGTEXT,
    `condition_data` LONGTEXT,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_id` (`user_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
