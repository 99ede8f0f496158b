/*
 * Builds and sends the hello call for one cabinet, posting this installation's device id and app
 * version to the cabinet's hello endpoint. The device id is created on first use and stored in
 * preferences, so later hellos reuse it.
 */
package unnamed;

import java.util.UUID;

import org.json.JSONObject;

import pro.opencrm.app.NotifyService;

public final class HelloRequest implements RequestListener {
    public final String baseUrl;
    public final NotifyService service;
    public final Company cabinet;
    public final NoticeChannel owner;

    public HelloRequest(String baseUrl, NotifyService notifyService, Company company, NoticeChannel noticeChannel) {
        this.baseUrl = baseUrl;
        this.service = notifyService;
        this.cabinet = company;
        this.owner = noticeChannel;
    }

    @Override
    public final Object invoke() {
        try {
            String url = this.baseUrl + "/api/crm/app/hello";
            JSONObject requestBody = new JSONObject();
            CabStore store = CabStore.INSTANCE;
            AppHelpers.checkParamNotNull(this.service, "c");
            String deviceId;
            // Locking on the store makes the read, generate and save sequence atomic, so two
            // channels saying hello at once cannot create two different device ids.
            synchronized (store) {
                deviceId = store.getPrefs(this.service).getString("device", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    store.getPrefs(this.service).edit().putString("device", deviceId).apply();
                    AppHelpers.checkNotNullValue(deviceId, "also(...)");
                }
            }
            JSONObject payload = requestBody.put("device", deviceId).put("version", "1.0.3");
            // Authenticates with the cabinet key. Kind 2 stores the open connection on the channel
            // so it can be reached while the call is pending.
            return ApiClient.requestWithOptions(url, payload, this.cabinet.key, new ResponseCallback(2, this.owner), 40);
        } catch (Throwable thrown) {
            // sneakyThrow lets the checked exceptions from the request leave invoke unwrapped, so
            // the polling loop's IOException handler still sees them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
