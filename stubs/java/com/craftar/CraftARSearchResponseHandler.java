// Stand-in for the CraftAR SDK's search answer callback (com.craftar.CraftARSearchResponseHandler); the SDK is not served.
package com.craftar;

import java.util.ArrayList;

public interface CraftARSearchResponseHandler {
    void searchResults(ArrayList<CraftARResult> results, long searchTimeMillis, int requestCode);

    void searchFailed(CraftARError error, int requestCode);
}
