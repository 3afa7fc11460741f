/*
 * Registers the one Spring-managed ModelMapper bean for the application.
 */
package cn.ku52.taishan.common.config;

import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The ModelMapper the services inject; strict matching copies only fields of the same name.
 */
@Configuration
public class ModelMapperConfig {

    @Bean
    public ModelMapper modelMapper() {
        ModelMapper modelMapper = new ModelMapper();
        // STRICT needs every token of a destination property to match the source, so loosely
        // similar names are not mapped and keep their defaults.
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
        return modelMapper;
    }
}
