/*
 * Line-and-shape renderer that still registers a chart entity for every rendered item, but passes
 * the parent null in place of the hotspot shape, so the parent's handling of a null shape decides
 * the entity's area.
 */
package dorrito.apph.gui.component;

import java.awt.Shape;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

public class APXYLineAndShapeRenderer extends XYLineAndShapeRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    protected void addEntity(EntityCollection entities, 
                             Shape hotspot, 
                             XYDataset dataset, 
                             int series, 
                             int item, 
                             double entityX, 
                             double entityY) {
        // Pass null instead of the shape.
        super.addEntity(entities, null, dataset, series, item, entityX, entityY);
    }
}
