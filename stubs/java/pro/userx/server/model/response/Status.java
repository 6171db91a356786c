// Stand-in for the UserX SDK's response status (pro.userx.server.model.response.Status).
package pro.userx.server.model.response;

public enum Status {
    OK, ERROR;

    public int getValue() {
        return ordinal();
    }
}
