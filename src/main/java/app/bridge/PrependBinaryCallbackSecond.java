/*
 * onFailure forwards Messages.wrapError(error) to result.a. Success puts the Messages.BinaryData
 * reply first in results and forwards that list.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependBinaryCallbackSecond implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependBinaryCallbackSecond(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Messages.BinaryData r) {
    results.add(0, r);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    // A non-null reply of any other type throws ClassCastException here.
    prependResult((Messages.BinaryData) r);
  }
}
