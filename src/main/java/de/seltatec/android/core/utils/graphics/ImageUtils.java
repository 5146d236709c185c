/*
 * Colour, menu and density helpers. Colours become hex strings in #RRGGBBAA order, with alpha last
 * unlike Android's #AARRGGBB, or in #RRGGBB. The menu helpers add an item whose icon is an SVG
 * from the assets with one colour in it swapped for a given one; the header variant reads that
 * colour from a resource.
 */
package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import de.diefachwelt.kiosk.R;

import java.io.IOException;

import com.larvalabs.svgandroid.SVGBuilder;

public class ImageUtils {

  /**
   * Pads to two hex digits: 10 gives "000a", cut to "0a"; 255 gives "ff". Inputs are channel
   * values from 0 to 255.
   */
  private static String toHexByte(int input) {
    String hex = "00" + Integer.toHexString(input);
    return hex.substring(hex.length() - 2);
  }

  /**
   * Get hex color including alpha ("#RRGGBBAA")
   */
  public static String toHexColor(int c) {
    int alpha = Color.alpha(c);
    int blue  = Color.blue(c);
    int green = Color.green(c);
    int red   = Color.red(c);

    // Example: 0x80FF0000 gives "#ff000080".
    return "#" +
        toHexByte(red) +
        toHexByte(green) +
        toHexByte(blue) +
        toHexByte(alpha);
  }

  /**
   * Get hex color excluding alpha ("#RRGGBB")
   */
  public static String toHexColorRgb(int c) {
    // The last two characters are the alpha pair: "#ff000080" becomes "#ff0000".
    String colorAlpha = toHexColor(c);
    // remove alpha info
    return colorAlpha.substring(0, colorAlpha.length()-2);
  }

  /**
   * add menu item using vector graphic
   */
  public static MenuItem addActionMenuItem(Menu menu, String asset, int backgroundColor, Context context) {

    // add new menu item
    MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // The asset path becomes the title.
    item.setTitle(asset);

    try {
      // insert correct menu item icon
      int color = 0xFF222221;
      // Pixels of colour 0xFF222221 in the SVG are drawn in backgroundColor instead; if the asset
      // can't be read, the item is returned without an icon.
      item.setIcon(new SVGBuilder().readFromAsset(context.getAssets(), asset).setColorSwap(color, backgroundColor).build().getDrawable());

    } catch (IOException e) {

    }

    return item;
  }

  /**
   * Like addActionMenuItem but with its own title and without forcing the item into the action
   * bar.
   */
  public static MenuItem addMenuItemWithTitle(Menu menu, String asset, String title, int backgroundColor, Context ctx) {
    // add new action-menu item
    MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
    item.setTitle(title);

    try {
      // insert correct menu item icon
      int color = 0xFF222221;
      item.setIcon(new SVGBuilder().readFromAsset(ctx.getAssets(), asset).setColorSwap(color, backgroundColor).build().getDrawable());
    } catch (IOException e) {

    }
    return item;
  }

  public static MenuItem addHeaderMenuItem(Menu menu, String asset, String title, Context ctx) {
    int color = ctx.getResources().getColor(R.color.LVBColorHeaderIcons);
    return addMenuItemWithTitle(menu, asset, title, color, ctx);
  }

  // image density helpers
  public static int dpToPx(Context context, int dp) {
    // dp times display density, truncated: 10 dp at density 1.5 gives 15 px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  public static int pxToDp(Context context, int px) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // Divides by densityDpi / 160 and truncates: 90 px at 480 dpi gives 30 dp.
    return (int) (px / (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
  }
}
