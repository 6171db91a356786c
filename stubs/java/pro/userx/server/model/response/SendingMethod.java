// Stand-in for the UserX SDK's upload network policy (pro.userx.server.model.response.SendingMethod).
package pro.userx.server.model.response;

public enum SendingMethod {
    ANY, WIFI
}
