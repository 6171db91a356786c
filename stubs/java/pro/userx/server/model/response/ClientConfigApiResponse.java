// Stand-in for the UserX SDK's config response (pro.userx.server.model.response.ClientConfigApiResponse).
package pro.userx.server.model.response;

public class ClientConfigApiResponse extends BaseApiResponse {

    public String errorCode;
    public Data data;

    public static class Data {
        public boolean allowSaveVideo;
        public long maxSessionIdleMillis;
        public int fps;
        public SendingMethod sendingMethod;
        public boolean crashlyticsEnabled;
        public boolean googleAnalyticsEnabled;
        public boolean needToUploadAppIcon;
        public boolean allowRecordSession;
    }
}
