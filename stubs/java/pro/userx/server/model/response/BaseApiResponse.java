// Stand-in for the UserX SDK's API response (pro.userx.server.model.response.BaseApiResponse).
package pro.userx.server.model.response;

public class BaseApiResponse {

    public Status status;
}
