package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's remote logic client: POSTs to the logic endpoint of another instance
 * at remote.logic.url/serviceName/logic/logicName and reads its R reply.
 */
@Service
public class RemoteLogicService {
    private final HttpClient client = HttpClient.newHttpClient();
    private final Environment environment;

    public RemoteLogicService(Environment environment) {
        this.environment = environment;
    }

    public R<Object> run(String serviceName, String logicName, String params, String source) {
        String url = environment.getRequiredProperty("remote.logic.url") + "/" + serviceName + "/logic/" + logicName;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("source", source)
                .POST(HttpRequest.BodyPublishers.ofString(params))
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            JSONObject reply = new JSONObject(response.body());
            // An error reply has no code or msg, only the HTTP status and message.
            return new R<>(reply.optInt("code", response.statusCode()),
                    reply.optString("msg", reply.optString("message")), reply.opt("data"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
