package com.company.product;

import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.util.List;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Action beans the tests call through the router.
 */
public class TestActions {

    public static class Point {
        int x;
        int y;
    }

    @Service
    @RemotingApiAction(EchoAction.class)
    public static class EchoAction {

        @RemotingApiMethod
        public String hello(String name) {
            return "Hello, " + name;
        }

        @RemotingApiMethod
        public String describe(String text, Long number, Integer count, Boolean flag, Point point, List<?> list,
                               CallMetadata callMetadata) {
            return text + "|" + number + "|" + count + "|" + flag + "|" + point.x + "," + point.y + "|" + list
                    + "|" + (callMetadata == CallContext.getCallMetadata() && callMetadata.getAddress() != null);
        }

        @RemotingApiMethod
        public String fail(String message) throws Exception {
            if ("denied".equals(message)) {
                throw new AccessDeniedException(message);
            }
            throw new IllegalStateException("wrapper", message == null ? new UnsupportedOperationException() : new IllegalArgumentException(message));
        }
    }
}
