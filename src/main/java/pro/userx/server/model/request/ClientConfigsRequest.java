package pro.userx.server.model.request;

import android.content.Context;

/**
 * The configs request carries only the common facts.
 */
public class ClientConfigsRequest extends BaseApiRequest {

    public ClientConfigsRequest(Context context) {
        super(context);
    }
}
