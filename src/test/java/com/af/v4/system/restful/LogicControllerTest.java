/*
 * Starts the whole application on a random port under the context path /demo and calls
 * /logic/{name} over HTTP. post parses any reply; postData also requires code 200 and returns its
 * data. The tests cover how request bodies and parameters reach logic as data, and how response
 * headers are set. They also cover cache clearing, SQL paging and counts, plugin calls, error
 * messages, the start check, the choice of a dialect-specific SQL file, and a remote call back
 * into this instance.
 */
package com.af.v4.system.restful;

import com.af.v4.system.restful.mapper.SqlMapper;
import com.af.v4.system.restful.utils.ResCheck;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the test module: module "demo" under path "base", plus the root logic.xml and sql.xml.
 * The context path is the service name that logic.remoteRun calls back.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "server.servlet.context-path=/demo")
class LogicControllerTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ResCheck resCheck;
    @Autowired
    private SqlMapper sqlMapper;

    private JSONObject post(String logic, String body) {
        // Parses the body whatever the HTTP status, so error replies can be read too.
        return new JSONObject(rest.postForEntity("/logic/" + logic, body, String.class).getBody());
    }

    private JSONObject postData(String logic, String body) {
        JSONObject reply = post(logic, body);
        // The reply text is the failure message, which shows the server's error when code isn't
        // 200.
        assertEquals(200, reply.getInt("code"), reply::toString);
        return reply.getJSONObject("data");
    }

    @Test
    void postBodyReachesLogicAsData() {
        assertEquals(1, postData("echo", "{\"a\": 1}").getInt("a"));
        // A body with a data key is unwrapped to that object, and the whole original body is kept
        // as the string standardData.
        JSONObject inner = postData("echo", "{\"data\": {\"x\": 1}}");
        assertEquals(1, inner.getInt("x"));
        assertEquals(1, new JSONObject(inner.getString("standardData")).getJSONObject("data").getInt("x"));
        // A body that isn't JSON arrives as str, together with the request headers.
        JSONObject text = postData("echo", "hello");
        assertEquals("hello", text.getString("str"));
        assertTrue(text.getJSONObject("header").has("host"));
    }

    @Test
    void getParametersReachLogicAsArrays() {
        JSONObject data = new JSONObject(rest.getForObject("/logic/echo?a=1&b=2", String.class)).getJSONObject("data");
        // Each query parameter arrives as an array of strings, even with a single value.
        assertEquals("[\"1\"]", data.getJSONArray("a").toString());
        assertEquals("[\"2\"]", data.getJSONArray("b").toString());
    }

    @Test
    void headerAndContentOfTheValueGoToTheResponse() {
        ResponseEntity<String> response = rest.postForEntity("/logic/header", "{\"name\": \"v\"}", String.class);
        // The logic's value sets the response header X-Logic from the posted name and also gives
        // the data body.
        assertEquals("v", response.getHeaders().getFirst("X-Logic"));
        assertTrue(new JSONObject(response.getBody()).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    void clearAllMakesResourcesReadAnew() throws Exception {
        // The classpath copy of the logic file that the running app reads; finally restores its
        // text.
        Path file = Path.of(getClass().getResource("/base/demo/logics/changing.logic").toURI());
        String before = Files.readString(file);
        try {
            assertEquals("first", postData("changing", "{}").getString("value"));
            Files.writeString(file, "'second'");
            // Still "first": the cached text is served although the file changed.
            assertEquals("first", postData("changing", "{}").getString("value"));
            // clearall empties the resource caches, so the next call reads the new text.
            assertEquals("ok", new JSONObject(rest.getForObject("/logic/clearall", String.class)).getString("data"));
            assertEquals("second", postData("changing", "{}").getString("value"));
        } finally {
            Files.writeString(file, before);
        }
    }

    @Test
    void logicUsesSqlLogicSessionAndPlugins() {
        // One logic inserts 3 items, then pages, lists, totals and counts them, and calls each
        // kind of plugin.
        JSONObject data = postData("items", "{\"min\": 0}");
        assertEquals(3, data.getInt("inserted"));
        // Paging leaves one row, the one named c.
        assertEquals(1, data.getJSONArray("page").length());
        assertEquals("c", data.getJSONArray("page").getJSONObject(0).getString("name"));
        assertEquals(3, data.getJSONArray("all").length());
        // stock_mysql has no "order by": all of it goes inside the count
        assertEquals(2, data.getJSONObject("total").getInt("n"));
        assertEquals(8, data.getJSONObject("total").getInt("qty"));
        assertEquals(3, data.getJSONArray("count").getJSONObject(0).getInt("n"));
        assertEquals(0, data.getJSONObject("echo").getInt("min"));
        // The value the logic set in the session comes back as "a".
        assertEquals("a", data.getString("session"));
        // PlainPlugin greets "x"; PourPlugin reports the MySQL dialect through SqlMapper;
        // BeanPlugin counts 3 rows of t_item.
        assertEquals("hello x", data.getString("plain"));
        assertEquals("MySQL", data.getString("pour"));
        assertEquals(3, data.getInt("bean"));
    }

    @Test
    void errorsReachTheCallerWithTheirMessage() {
        // A missing logic, an unregistered SQL alias and a failing logic each return their own
        // message text.
        assertEquals("业务逻辑未找到: nope", post("nope", "{}").getString("message"));
        assertEquals("sql语句未注册！nope", post("noSql", "{}").getString("message"));
        assertEquals("服务器内部错误", post("broken", "{}").getString("message"));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void startCheckPassesTheTestModule(CapturedOutput output) {
        // A pass is read from the banner text that the check prints to standard output.
        resCheck.checkAll();
        assertTrue(output.getOut().contains("佛祖保佑"));
    }

    @Test
    void mysqlSqlIsChosenOverThePlainAlias() {
        // With a MySQL dialect the alias stock resolves to the _mysql file.
        assertEquals("base/demo/sqls/stock_mysql.sql", sqlMapper.getSql("stock"));
    }

    @Test
    void remoteRunCallsARunningInstance() {
        // The remote logic calls this same instance back through /demo; data holds the remote
        // status and the echoed body.
        JSONObject data = postData("remote", "{\"k\": \"v\"}");
        assertEquals(200, data.getInt("status"));
        assertEquals("v", data.getJSONObject("data").getString("k"));
    }
}
