/*
 * Semi-transparent overlay panel that dims whatever lies beneath it and, while its message flag is
 * set, draws a centred rounded box holding a localized message. A mouse click on the pane posts a
 * connect request to ThreadManager. The constructor registers the pane as its own mouse listener,
 * and setShowMessage adds or removes that listener together with the message.
 */
package dorrito.apph.gui.component;

import dorrito.apph.config.language.Lang;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class APGlassPane extends JPanel implements MouseListener
{
	private static final long serialVersionUID = 4982399042209916038L;

	private boolean showMessage = true;

	public void setShowMessage(boolean showMessageArg)
	{
		this.showMessage = showMessageArg;

		if(this.showMessage)
		{
			this.addMouseListener(this);
		}
		else
		{
			this.removeMouseListener(this);
		}
	}

	public APGlassPane()
	{
		super();
		this.addMouseListener(this);
	}

	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Rectangle r = g.getClipBounds();
		// Only the clip rectangle is filled, with the background colour at 75 percent opacity, and
		// the previous composite is restored so the message box is drawn opaque.
		AlphaComposite ac = AlphaComposite.SrcOver.derive(0.75f);
		Composite oldComp = g2.getComposite();
		g2.setComposite(ac);
		g2.setColor(this.getBackground());
		g2.fillRect(r.x, r.y, r.width, r.height);
		g2.setComposite(oldComp);

		if(this.showMessage)
		{
			String text = Lang.get(Lang.Str.DIALOG_GLASSPANE_MSG);
			g2.setFont(g2.getFont().deriveFont(25f).deriveFont(Font.BOLD));
			FontMetrics fm = g2.getFontMetrics();
			// The box is the text width plus 30 px on each side and the line height plus 20 px
			// above and below; for example, an 800 px wide pane and 200 px of text give x = 270, a
			// box width of 260, and text starting at 300.
			int x = (this.getWidth() - fm.stringWidth(text)) / 2 - 30;
			int y = (this.getHeight() - fm.getAscent()) / 2 - 20;
			int length = fm.stringWidth(text) + 60;
			int height = fm.getHeight() + 40;

			g2.setColor(new Color(1.0f, 0.9f, 0.9f));
			g2.fillRoundRect(x, y, length, height, 8, 8);
			g2.setColor(Color.DARK_GRAY);
			g2.drawRoundRect(x, y, length, height, 8, 8);
			g2.drawString(text, x + 30, y + 20 + fm.getAscent());
		}
	}

	@Override
	public void mouseClicked(MouseEvent details)
	{
		ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.CONNECT);
	}

	@Override
	public void mousePressed(MouseEvent details)
	{}

	@Override
	public void mouseReleased(MouseEvent details)
	{}
	@Override
	public void mouseEntered(MouseEvent details)
	{}
	@Override
	public void mouseExited(MouseEvent details)
	{}
}
