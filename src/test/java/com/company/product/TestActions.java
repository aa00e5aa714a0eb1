/*
 * Declares remoting action beans and one Gson type adaptor for the router to call. EchoAction
 * covers plain string results, conversion of mixed argument types, a map argument and thrown
 * exceptions. MoneyAction accepts and returns a Money value whose JSON form exists only through
 * MoneyAdaptor, named on its annotation. LateActions registers MoneyAction as a bean from a
 * configuration class, separate from the service-annotated EchoAction.
 */
package com.company.product;

import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Action beans the tests call through the router.
 */
public class TestActions {

    /**
     * Its fields are package-private and have no accessors, so describe reads them directly and
     * any JSON mapping has to set them reflectively.
     */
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
            // A null point throws NullPointerException here. The last segment is true only when
            // the injected metadata is the very instance held by CallContext for the current call
            // and carries an address. For example, ("a", 1, 2, true, x=3 y=4, [x]) gives
            // "a|1|2|true|3,4|[x]|true".
            return text + "|" + number + "|" + count + "|" + flag + "|" + point.x + "," + point.y + "|" + list
                    + "|" + (callMetadata == CallContext.getCallMetadata() && callMetadata.getAddress() != null);
        }

        @RemotingApiMethod
        public int count(Map<String, Object> values) {
            // Counts the map's entries, so an empty object gives 0 and a null map throws.
            return values.size();
        }

        @RemotingApiMethod
        public String fail(String message) throws Exception {
            // Calling equals on the literal keeps a null message out of this branch.
            if ("denied".equals(message)) {
                throw new AccessDeniedException(message);
            }
            // The outer message is always "wrapper", so only the cause tells the cases apart: a
            // null message gives UnsupportedOperationException, any other message an
            // IllegalArgumentException carrying it.
            throw new IllegalStateException("wrapper", message == null ? new UnsupportedOperationException() : new IllegalArgumentException(message));
        }
    }

    public static class Money {
        long amount;
        String currency;
    }

    /** Reads and writes {@link Money} as "amount currency". */
    public static class MoneyAdaptor implements RuntimeTypeAdaptor {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Any type other than Money gets null instead of an adapter.
            if (type.getRawType() != Money.class) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<Money>() {
                @Override
                public void write(JsonWriter out, Money money) throws IOException {
                    // An amount of 5 with currency EUR is written as the single string "5 EUR".
                    out.value(money.amount + " " + money.currency);
                }

                @Override
                public Money read(JsonReader in) throws IOException {
                    // A value without a space throws ArrayIndexOutOfBoundsException, a non-numeric
                    // amount throws NumberFormatException, and any text after a second space is
                    // ignored.
                    String[] parts = in.nextString().split(" ");
                    Money money = new Money();
                    money.amount = Long.parseLong(parts[0]);
                    money.currency = parts[1];
                    return money;
                }
            };
        }
    }

    @RemotingApiAction(value = MoneyAction.class, typeAdaptors = MoneyAdaptor.class)
    public static class MoneyAction {
        @RemotingApiMethod
        public Money twice(Money money) {
            // Changes the argument in place and returns the same object, so "5 EUR" comes back as
            // "10 EUR". Large amounts overflow silently.
            money.amount *= 2;
            return money;
        }
    }

    /** Its bean is created after the router has made its Gson. */
    @Configuration
    public static class LateActions {
        @Bean
        public MoneyAction moneyAction() {
            return new MoneyAction();
        }
    }
}
