/*
 * Checks JSON calls to /router end to end against test actions: positional binding, batches, error
 * answers, access rules, debug logging, action type adaptors and RemotingSupportService lookups.
 * Most tests post over HTTP. One calls the controller directly with mock servlet objects to reach
 * the stub-view path and to see the call context cleared afterwards. Tests that change router
 * settings or the static debug mode restore them in finally blocks, because the Spring context and
 * these settings are shared across tests.
 */
package com.company.product;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.ui.actions.ExtDirectRouterController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.ui.ExtendedModelMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class JsonCallTest {

    /**
     * The single message for both an unknown action and an unknown method, in batches too.
     */
    private static final String NO_METHOD = "No such action or method exist.";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ExtDirectRouterController router;

    @Autowired
    private RemotingSupportService remotingSupportService;

    private String post(String body) {
        return rest.postForObject("/router", ApplicationTest.json(body), String.class);
    }

    /**
     * extra is inserted right after data, so it must begin with a comma, as in ,"sid":"0123".
     */
    private JsonObject call(String action, String method, String data, String extra) {
        return JsonParser.parseString(post("{\"action\":\"" + action + "\",\"method\":\"" + method
                + "\",\"tid\":1,\"type\":\"rpc\",\"data\":" + data + extra + "}")).getAsJsonObject();
    }

    private JsonObject call(String action, String method, String data) {
        return call(action, method, data, "");
    }

    @Test
    void bindsParametersByPositionWithCallMetadata() throws Exception {
        // data holds six values but the result has seven parts; the last comes from the call
        // metadata the router passes itself, as the test name says.
        JsonObject answer = call("EchoAction", "describe", "[{\"name\":\"text\"},5,6,true,{\"x\":1,\"y\":2},[\"a\",\"b\"]]");
        assertThat(answer.get("data").getAsString()).isEqualTo("text|5|6|true|1,2|[a, b]|true");
        // An empty object still binds, here giving a count of zero.
        assertThat(call("EchoAction", "count", "[{}]").get("data").getAsInt()).isZero();

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/router");
        // No content type is set, so the mock request is not multipart and the router reads this
        // body.
        request.setContent("{\"action\":\"EchoAction\",\"method\":\"hello\",\"tid\":2,\"type\":\"rpc\",\"data\":[\"x\"]}".getBytes());
        ExtendedModelMap model = new ExtendedModelMap();
        // Called directly rather than through the HTTP stack, the router returns the stub view and
        // puts the answer JSON in the model under response.
        assertThat(router.route(request, new MockHttpServletResponse(), model)).isEqualTo("stub");
        assertThat((String) model.get("response")).contains("\"data\":\"Hello, x\"");
        // The call metadata is cleared once the call ends, so nothing is carried over to the next
        // call on this thread.
        assertThat(CallContext.getCallMetadata()).isNull();
    }

    @Test
    void batchAnswersEachCallInOrder() {
        JsonArray answers = JsonParser.parseString(post("["
                + "{\"action\":\"EchoAction\",\"method\":\"hello\",\"tid\":1,\"type\":\"rpc\",\"data\":[\"A\"]},"
                + "{\"action\":\"EchoAction\",\"method\":\"nope\",\"tid\":2,\"type\":\"rpc\",\"data\":[]},"
                + "{\"action\":\"EchoAction\",\"method\":\"hello\",\"tid\":3,\"type\":\"rpc\",\"data\":[\"B\"]}]")).getAsJsonArray();
        // The unknown method in the middle does not stop the batch; three calls give three answers
        // in the same order.
        assertThat(answers).hasSize(3);
        assertThat(answers.get(0).getAsJsonObject().get("data").getAsString()).isEqualTo("Hello, A");
        assertThat(answers.get(1).getAsJsonObject().get("message").getAsString()).isEqualTo(NO_METHOD);
        // tid keeps each answer matched to its call within the batch.
        assertThat(answers.get(2).getAsJsonObject().get("tid").getAsString()).isEqualTo("3");
    }

    @Test
    void errorsTellTheRootCause(CapturedOutput output) {
        for (String[] unknown : new String[][] {{"NoAction", "hello"}, {"EchoAction", "nope"}}) {
            JsonObject answer = call(unknown[0], unknown[1], "[]");
            assertThat(answer.get("type").getAsString()).isEqualTo("exception");
            assertThat(answer.get("message").getAsString()).isEqualTo(NO_METHOD);
        }
        JsonObject failed = call("EchoAction", "fail", "[\"disk full\"]");
        assertThat(failed.get("type").getAsString()).isEqualTo("exception");
        assertThat(failed.get("message").getAsString()).isEqualTo("disk full");
        // cause is the simple class name of the exception, without its package.
        assertThat(failed.get("cause").getAsString()).isEqualTo("IllegalArgumentException");
        // where is present but empty for this failure.
        assertThat(failed.get("where").getAsString()).isEmpty();
        // For a null message the exception's class name stands in as the message.
        assertThat(call("EchoAction", "fail", "[null]").get("message").getAsString()).isEqualTo("UnsupportedOperationException");
        // The "denied" input yields AccessDeniedException as the cause.
        assertThat(call("EchoAction", "fail", "[\"denied\"]").get("cause").getAsString()).isEqualTo("AccessDeniedException");
        // Exactly two of the three fail calls log an ERROR line ending with the call's location.
        assertThat(output.getOut().lines().filter(line -> line.contains(" ERROR ") && line.endsWith(": At Remoting.EchoAction.fail")))
                .hasSize(2);
    }

    @Test
    void accessRulesRefuseCalls() {
        String license = "The API access is not licensed. Please contact support.";
        // With sid enforcement on, both a call without a sid and one carrying the sid 0123 are
        // refused with the license message.
        router.setEnforceSid(true);
        try {
            assertThat(call("EchoAction", "hello", "[\"a\"]").get("message").getAsString()).isEqualTo(license);
            assertThat(call("EchoAction", "hello", "[\"a\"]", ",\"sid\":\"0123\"").get("message").getAsString()).isEqualTo(license);
        } finally {
            // Restored here because the router bean is shared with the other tests.
            router.setEnforceSid(false);
        }
        // Disallowing client x refuses only calls that name it; client y still gets through.
        router.addToDisallowedClients("x");
        try {
            assertThat(call("EchoAction", "hello", "[\"a\"]", ",\"client\":\"x\"").get("message").getAsString())
                    .isEqualTo("The application your are using is not licensed. Please contact support.");
            assertThat(call("EchoAction", "hello", "[\"a\"]", ",\"client\":\"y\"").get("data").getAsString()).isEqualTo("Hello, a");
        } finally {
            router.removeFromDisallowedClients("x");
        }
        // Once x is removed from the list, its calls are served again.
        assertThat(call("EchoAction", "hello", "[\"a\"]", ",\"client\":\"x\"").get("data").getAsString()).isEqualTo("Hello, a");
    }

    @Test
    void debugModeLogsRequestsAndResponses(CapturedOutput output) {
        call("EchoAction", "hello", "[\"quiet\"]");
        // With debug mode off, durations are still logged but requests are not.
        assertThat(output.getOut()).contains("Remoting.EchoAction.hello (tid 1) took").doesNotContain("Request:");
        AbstractExtDirectRouterController.setDebugMode(true, true);
        try {
            call("EchoAction", "hello", "[\"loud\"]");
        } finally {
            // The debug switch is static, so it is reset here to keep later tests quiet.
            AbstractExtDirectRouterController.setDebugMode(false, false);
        }
        assertThat(output.getOut()).contains("Request: Remoting.EchoAction.hello", "Response: {\"type\":\"rpc\"", "Hello, loud");
    }

    @Test
    void typeAdaptorsOfActionsCreatedAfterTheRouterAreUsed() {
        // The action's adaptor reads "3 EUR", the method doubles it and the adaptor writes "6
        // EUR". That works because createGson consults the adaptor list live, so adaptors added
        // after the router was made are still used.
        assertThat(call("MoneyAction", "twice", "[\"3 EUR\"]").get("data").getAsString()).isEqualTo("6 EUR");
    }

    @Test
    void lookupsFindRegisteredActionsAndNameWhatIsUnknown() throws Exception {
        assertThat(remotingSupportService.exists("EchoAction", "hello")).isTrue();
        assertThat(remotingSupportService.exists("EchoAction", "nope")).isFalse();
        // Bean names follow Spring's default: the class name with a lowercase first letter.
        assertThat(remotingSupportService.getBeanName("MoneyAction")).isEqualTo("moneyAction");
        assertThat(remotingSupportService.getBeanFor("EchoAction")).isInstanceOf(TestActions.EchoAction.class);
        assertThat(remotingSupportService.getMethod("EchoAction", "hello").getDeclaringClass()).isEqualTo(TestActions.EchoAction.class);
        assertThat(remotingSupportService.getMetadata("EchoAction", "hello").getParameterTypes()).containsExactly(String.class);
        // The message names what is unknown: 'NoAction' action here, 'nope' method below, and
        // 'EchoAction.nope' from getMethod.
        assertThatThrownBy(() -> remotingSupportService.getMetadata("NoAction", "hello"))
                .isInstanceOf(ExtDirectSupportNoSuchSignatureException.class).hasMessageStartingWith("'NoAction' action");
        assertThatThrownBy(() -> remotingSupportService.getMetadata("EchoAction", "nope"))
                .isInstanceOf(ExtDirectSupportNoSuchSignatureException.class).hasMessageStartingWith("'nope' method");
        assertThatThrownBy(() -> remotingSupportService.getMethod("EchoAction", "nope"))
                .isInstanceOf(ExtDirectSupportNoSuchSignatureException.class).hasMessageStartingWith("'EchoAction.nope'");
    }
}
