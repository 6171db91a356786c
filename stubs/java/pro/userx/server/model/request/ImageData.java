// Stand-in for the UserX SDK's image record (pro.userx.server.model.request.ImageData).
package pro.userx.server.model.request;

public class ImageData {

    public String id;
    public String data;

    public int getSize() {
        return data.length();
    }
}
