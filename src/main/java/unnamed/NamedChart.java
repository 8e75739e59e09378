package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * A chart that can be shown through an intent.
 */
public interface NamedChart {

  String NAME_KEY = "name";

  String DESC_KEY = "desc";

  /**
   * Executes the chart.
   * 
   * @param context the context
   * @return the built intent
   */
  Intent execute(Context context);

}
