/*
 * A String reply goes to index 0 of the shared results list, which is then passed to result.a. An
 * error is wrapped by Messages.wrapError and passed there instead.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependStringCallback implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependStringCallback(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(String r) {
    results.add(0, r);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    prependResult((String) r);
  }
}
