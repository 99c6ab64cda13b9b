package unnamed;

import jaldalio.core.MapCanvas;

public final class ChoiceScreen extends HtmlPage
{
   public ChoiceScreen(int w, int h, int itemAlignment, int placement, String menuFormat, String title, Feature feesFeature)
   {
      super(w, 0, itemAlignment, 0, false, title, jaldalio.core.Texts.get(28), jaldalio.core.Texts.get(29),
         feesFeature, null, null);
      load(menuFormat, false);
   }

   public final void focusIn()
   {
      // While this screen has focus, the map uses view mode 2; losing focus sets mode 1.
      MapCanvas.instance.viewMode = 2;
      super.focusIn();
   }
   public final void focusOut()
   {
      MapCanvas.instance.viewMode = 1;
      super.focusOut();
   }

   public final void handleKey(int keyCode, boolean autoRepeat)
   {
      switch (MapCanvas.keys.toAction(keyCode))
      {
         // These actions go to the map canvas and never reach the page's own key handling.
         case -202:
         case 221:
         case 222:
         case 223:
         case 224:
         case 225:
            MapCanvas.instance.handleCommand(keyCode);
            return;
      }
      super.handleKey(keyCode, autoRepeat);
   }

   public final void commit()
   {
      // The empty stop records the current map zoom range, for the first feature to carry into the
      // commit.
      StopRecord stop = new StopRecord("", "");
      stop.minLevel = MapCanvas.instance.mapPosition.getMinLevel();
      stop.maxLevel = MapCanvas.instance.mapPosition.getMaxLevel();
      // Focus is released before committing, which puts the map back in view mode 1.
      focusOut();
      Feature feature = features[0];
      feature.userData = stop;
      super.commit();
   }
}
