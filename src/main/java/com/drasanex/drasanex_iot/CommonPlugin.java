package com.drasanex.drasanex_iot;

import com.drasanex.matter_sdk.utils.AppUtilsPlugin;

/**
 * The app's general utilities plugin: AppUtilsPlugin under the name MainActivity registers.
 */
public class CommonPlugin extends AppUtilsPlugin {
}
