/*
 * Calls the ad clients RestClient and S_MALL_RestClient against one StubServer shared by the
 * class: getRestEdge with and without its query arguments, and getS_MALL with a mid.
 */
package com.lorvevik.urtlsk.epdl.nybt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

public class AdClientTest {
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        // One server for the whole class, because a server per test would get a new port that the
        // clients wouldn't see.
        stub = new StubServer(0, Paths.get("stubs/members.txt"));
        // The clients keep the base URL of their first call.
        System.setProperty("server_url", stub.url());
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
        System.clearProperty("server_url");
    }

    @Test
    public void restEdgeReturnsResultForTheQuerySent() throws Exception {
        RestResult result = RestClient.getClient().getRestEdge("partner-1", "inventory-7", "android", "15",
                "Pixel", "uid-1", "agent", "1.0", "telecom", "banner", "3", "4", "1.0").execute().body();
        assertEquals(Integer.valueOf(1), result.getResult_code());
        // The stub gives result_code 1 and builds impression_url only when partner_key and
        // inventory_key are in the query, so this shows both arguments arrive under those names.
        assertEquals(stub.url() + "/impression?inventory_key=inventory-7", result.getImpression_url());

        assertEquals(Integer.valueOf(0), RestClient.getClient().getRestEdge().execute().body().getResult_code());
    }

    @Test
    public void sMallJoinReachesServerWithMid() throws Exception {
        assertTrue(S_MALL_RestClient.getClient().getS_MALL(new S_MALL_Request("ad-id-42")).execute().isSuccessful());
        // The stub adds the mid from the request body to customers.
        assertTrue(stub.customers.contains("ad-id-42"));
    }
}
