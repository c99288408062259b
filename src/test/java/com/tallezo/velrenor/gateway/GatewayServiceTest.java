package com.tallezo.velrenor.gateway;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.gateway.system.SystemConf;

import org.junit.Test;

/**
 * The gateway's start as the servlet runs it (system properties, home folders, classes, monitors
 * and the engine pool) and its stop.
 */
public class GatewayServiceTest {

    @Test
    public void gatewayStartsOnItsHomeAndStops() throws Exception {
        GatewayTestHome.start();
        try {
            assertTrue(GatewayService.isStarted());
            assertTrue(SystemConf.RECORDS.isDirectory());
        } finally {
            new ForwardRequest().destroy();
        }
    }
}
