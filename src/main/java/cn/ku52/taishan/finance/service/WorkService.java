/*
 * Loads work rows for a set of consume ids through WorkMapper and converts each one to a WorkDto
 * with ModelMapper. One method asks the mapper only for normal works, the other for all of them.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Work;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkService {
    @Autowired
    ModelMapper modelMapper;
    @Resource
    WorkMapper workMapper;

    // 获取消费正常中的工作
    public List<WorkDto> findNormalByConsumeIds(long userId, List<String> consumeIds) {
        // Null or empty ids return an empty, modifiable list without querying the mapper.
        if (consumeIds == null || consumeIds.size() == 0) {
            return new ArrayList<>();
        }
        return workMapper.findNormalListByConsumeIds(userId, consumeIds).stream()
                .map(work -> modelMapper.map(work, WorkDto.class))
                .collect(Collectors.toList());
    }

    // 获取消费中的工作
    public List<WorkDto> findByConsumeIds(long userId, List<String> consumeIds) {
        // Same guard as above, so the mapper is never given an empty id list.
        if (consumeIds == null || consumeIds.size() == 0) {
            return new ArrayList<>();
        }
        return workMapper.findByConsumeIds(userId, consumeIds).stream()
                .map(work -> modelMapper.map(work, WorkDto.class))
                .collect(Collectors.toList());
    }
}
