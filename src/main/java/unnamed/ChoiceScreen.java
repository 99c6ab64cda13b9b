/*
 * Shows an HTML page on top of the map, setting the map canvas's view mode to 2 while it is
 * visible and back to 1 when hidden. A fixed set of translated keys goes to the map canvas as
 * commands, and the left softkey attaches the current map position to its event before the base
 * page runs it.
 */
package unnamed;

import jaldalio.core.MapCanvas;

public final class ChoiceScreen extends HtmlPage
{
   public ChoiceScreen(int left, int top, int width, int height, String html, String leftLabel, Feature leftEvent)
   {
      super(left, 0, width, 0, false, leftLabel, jaldalio.core.AppSettings.getLocalizedString(28), jaldalio.core.AppSettings.getLocalizedString(29),
         leftEvent, null, null);
      load(html, false);
   }

   public final void showNow()
   {
      MapCanvas.instance.viewMode = 2;
      super.showNow();
   }
   public final void hide()
   {
      MapCanvas.instance.viewMode = 1;
      super.hide();
   }

   public final void onKeyPressed(int keyCode, boolean autoRepeat)
   {
      switch (MapCanvas.engine.translateKey(keyCode))
      {
         case -202:
         case 221:
         case 222:
         case 223:
         case 224:
         case 225:
            // The raw keyCode, not its translation, goes to the map, and returning here keeps the
            // page from handling the key as well.
            MapCanvas.instance.handleCommand(keyCode);
            return;
      }
      super.onKeyPressed(keyCode, autoRepeat);
   }

   public final void triggerLeftSoftkey()
   {
      // The empty stop records the current map position, for the first feature to carry into the
      // commit.
      StopRecord stop = new StopRecord("", "");
      stop.x = MapCanvas.instance.mapPosition.getMapX();
      stop.y = MapCanvas.instance.mapPosition.getMapY();
      hide();
      Feature feature = softkeyEvents[0];
      feature.userData = stop;
      super.triggerLeftSoftkey();
   }
}
