package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallbackSixth implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallbackSixth(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    ArrayList<Object> wrapped = Messages.wrapError(error);
    result.a(wrapped);
  }

  public void prependResult(java.lang.Void r) {
    results.add(0, null);
    result.a(results);
  }

  @Override
  public void success(java.lang.Object r) {
    prependResult((java.lang.Void) r);
  }
}
