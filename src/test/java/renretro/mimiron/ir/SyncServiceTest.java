/*
 * Tests SyncService, which sends the orders queued as a JSON array under mimironPending in
 * WebViewLocal to the shop, with the nonce stored beside them. Confirmed orders must leave the
 * queue and refused ones stay in their order. A notification must count what was sent, and nothing
 * may happen offline. One test races two starts against an order added mid-sync, and another
 * checks that boot completion starts the service.
 */
package renretro.mimiron.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private static final String CUSTOMER = "\"customer\":{\"name\":\"Ali\",\"phone\":\"0912\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences local = context.getSharedPreferences("WebViewLocal", Context.MODE_PRIVATE);

    /**
     * Calls onStartCommand directly, as the system would, then waits until the service stops
     * itself, which marks the end of its pass over the queue.
     */
    private void sync() throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        service.onStartCommand(null, 0, 1);
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sendsQueuedOrdersAndKeepsTheUnconfirmed() throws Exception {
        StubServer.start();
        // The stub refuses an empty items array, and the second order has no items key at all.
        // Both must stay queued in their original order.
        String refused = "{\"items\":[]," + CUSTOMER + ",\"note\":\"empty cart\"}";
        String noItems = "{" + CUSTOMER + ",\"note\":\"no items\"}";
        local.edit().putString("mimiron_nonce", "n0nce").putString("mimironPending", "["
            + "{\"items\":[{\"id\":1,\"qty\":2}]," + CUSTOMER + ",\"note\":\"first\"},"
            + refused + "," + noItems + ","
            + "{\"items\":[{\"id\":3,\"qty\":1}]," + CUSTOMER + ",\"note\":\"second\"}]").commit();
        int before = StubServer.orders.size();
        sync();

        assertEquals(before + 2, StubServer.orders.size());
        assertEquals("first", StubServer.orders.get(before).get("note"));
        // The nonce sent is the one stored under mimiron_nonce, not a field of the order.
        assertEquals("n0nce", StubServer.orders.get(before).get("nonce"));
        JSONArray left = new JSONArray(local.getString("mimironPending", ""));
        assertEquals(2, left.length());
        assertEquals("empty cart", left.getJSONObject(0).getString("note"));
        assertEquals("no items", left.getJSONObject(1).getString("note"));
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification text begins with the count of orders sent, here 2.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("2 "));

        // Offline, a second run must send nothing and leave the queue exactly as the first run
        // left it.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sync();
        assertEquals(before + 2, StubServer.orders.size());
        assertEquals(left.toString(), local.getString("mimironPending", ""));
    }

    /**
     * Each order's note is o plus its id, so sent orders can be matched by note.
     */
    private static JSONObject order(int id) throws Exception {
        return new JSONObject("{\"items\":[{\"id\":" + id + "}]," + CUSTOMER + ",\"note\":\"o" + id + "\"}");
    }

    @Test
    public void twoStartsSendEachOrderOnceAndKeepOneQueuedMeanwhile() throws Exception {
        StubServer.start();
        JSONArray queue = new JSONArray();
        for (int i = 1; i <= 5; i++) queue.put(order(i));
        local.edit().putString("mimiron_nonce", "n0nce").putString("mimironPending", queue.toString()).commit();
        int before = StubServer.orders.size();
        // Two service objects, started with ids 1 and 2, work on the same queue at once.
        SyncService first = Robolectric.buildService(SyncService.class).create().get();
        SyncService second = Robolectric.buildService(SyncService.class).create().get();
        first.onStartCommand(null, 0, 1);
        second.onStartCommand(null, 0, 2);

        // Spins for up to 20 seconds until the first order reaches the shop, then appends order 6
        // to the stored queue mid-sync. The service must still send it without resending orders 1
        // to 5.
        long end = System.currentTimeMillis() + 20000;
        while (StubServer.orders.size() == before && System.currentTimeMillis() < end) Thread.onSpinWait();
        JSONArray pending = new JSONArray(local.getString("mimironPending", "[]"));
        pending.put(order(6));
        local.edit().putString("mimironPending", pending.toString()).commit();
        Wait.until(() -> shadowOf(first).isStoppedBySelf() && shadowOf(second).isStoppedBySelf());

        List<String> notes = new ArrayList<>();
        for (Map<String, String> order : StubServer.orders.subList(before, StubServer.orders.size())) {
            notes.add(order.get("note"));
        }
        // Sorted because the two starts may send in any order. Each of o1 to o6 must appear
        // exactly once, and the queue must end empty.
        Collections.sort(notes);
        assertEquals(Arrays.asList("o1", "o2", "o3", "o4", "o5", "o6"), notes);
        assertEquals("[]", local.getString("mimironPending", ""));
    }

    @Test
    public void bootStartsSync() {
        // Idling the main looper lets the boot receiver run. The service it starts is only
        // recorded, not run.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
    }
}
