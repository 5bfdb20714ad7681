// Stand-in for the host platform's image program (emxImageManager): makes the medium image of a file's picture.
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.matrixone.fcs.mcs.Checkin;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;
import stubs.db.Store;

/**
 * The image program, run through {@code JPO.invoke}. It scales the picture checked in to an object
 * down to the medium size and checks the result in to the same object, in the format "mxMedium Image".
 */
public class emxImageManager {

	/** Format holding the medium image. */
	private static final String MEDIUM_FORMAT = "mxMedium Image";

	/** Longest side of the medium image, in pixels. */
	private static final int MEDIUM_SIZE = 256;

	/**
	 * Makes the medium image of an object's picture, replacing the one it had.
	 *
	 * @param args the object id, its type, and the format holding the picture
	 * @throws MatrixException when the object has no file in that format or the file is not a picture
	 */
	public void checkinThumbnailImagetoDocument(Context context, String[] args) throws MatrixException, IOException {
		Store store = Store.get();
		Store.Bo bo = store.bo(args[0]);
		List<String> files = store.files(bo.id, args[2]);
		if (files.isEmpty()) {
			throw new MatrixException("No file in format " + args[2]);
		}
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(store.getFile(bo.id, args[2], files.get(0))));
		if (null == picture) {
			throw new MatrixException("Not a picture: " + files.get(0));
		}
		double scale = Math.min(1.0, (double) MEDIUM_SIZE / Math.max(picture.getWidth(), picture.getHeight()));
		int width = Math.max(1, (int) Math.round(picture.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(picture.getHeight() * scale));
		BufferedImage medium = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = medium.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(picture, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(medium, "png", png);
		String name = files.get(0).replaceFirst("\\.[^.]*$", "") + ".png";
		ArrayList<BusinessObjectProxy> target = new ArrayList<>();
		target.add(new BusinessObjectProxy(bo.physicalid, MEDIUM_FORMAT, name, false, false));
		Checkin.doIt(context, store.stageUpload(png.toByteArray()), target);
	}
}
