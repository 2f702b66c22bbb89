package com.quanetia.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the inspection platform the terminal registers with and sends its events to.
 * Registration (/inspection/push/registry?SN=) answers result "0" for a new device, "1" for one
 * already registered, "-1" when the body's sn is not the query's; an empty body is a connection
 * test. The event log (/inspection/push/rtlog?SN=) keeps the records of registered devices.
 */
public class PlatformServer extends NanoHTTPD {
    private final Set<String> mDevices = new HashSet<>();
    private final Map<String, Integer> mRecords = new HashMap<>();

    public PlatformServer(int port) {
        super("127.0.0.1", port);
    }

    /**
     * @return how many event records the device sent
     */
    public synchronized int records(String sn) {
        Integer count = mRecords.get(sn);
        return count == null ? 0 : count;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String body = Bodies.read(session);
        List<String> sns = session.getParameters().get("SN");
        String sn = sns == null ? null : sns.get(0);
        switch (session.getUri()) {
            case "/inspection/push/registry":
                if (body.trim().isEmpty()) {
                    return reply(200, "2", "connected");
                }
                JsonObject device = new JsonParser().parse(body).getAsJsonObject();
                if (sn == null || !sn.equals(device.get("sn").getAsString())) {
                    return reply(200, "-1", "serial numbers differ");
                }
                return mDevices.add(sn) ? reply(200, "0", "registered") : reply(200, "1", "already registered");
            case "/inspection/push/rtlog":
                if (!mDevices.contains(sn)) {
                    return reply(403, "-1", "device not registered");
                }
                JsonArray records = new JsonParser().parse(body).getAsJsonArray();
                for (JsonElement record : records) {
                    if (!sn.equals(record.getAsJsonObject().get("devSn").getAsString())) {
                        return reply(400, "-1", "record of another device");
                    }
                }
                mRecords.put(sn, records(sn) + records.size());
                return reply(200, "0", records.size() + " records");
            default:
                return reply(404, "-1", "unknown path");
        }
    }

    private static Response reply(int code, String result, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("result", result);
        reply.addProperty("message", message);
        return newFixedLengthResponse(code == 200 ? Response.Status.OK : Response.Status.BAD_REQUEST, "application/json", reply.toString());
    }
}
