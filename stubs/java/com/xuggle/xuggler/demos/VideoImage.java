// Stand-in for Xuggler on FFmpeg through JavaCV: a window showing the latest image it is given.
package com.xuggle.xuggler.demos;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class VideoImage extends JFrame {
    private volatile BufferedImage image;

    public VideoImage() {
        setContentPane(new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.drawImage(image, 0, 0, null);
            }
        });
    }

    /** Shows the window on the first image. */
    public void setImage(BufferedImage image) {
        this.image = image;
        if (!isVisible())
            setVisible(true);
        repaint();
    }
}
