package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Generated binary samples: single-page PDFs with real text, JPEGs rendered from them or drawn as
 * placeholders, tiny MP3/MP4 files and zip archives.
 */
final class Media {

    private Media() {
    }

    /**
     * One PDF page of the given size: a coloured band with the heading (the whole page coloured
     * for a title page), the body lines wrapped to the page width and the printed page number.
     */
    static byte[] pagePdf(float width, float height, Color color, String heading, List<String> body, String pageNumber, boolean titlePage) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(width, height));
            doc.addPage(page);
            // the TrueType font PDFBox ships, embedded as a subset: the pages need no system font
            PDFont font;
            try (InputStream in = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                font = PDType0Font.load(doc, in);
            }
            float margin = 40;
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(color);
                float band = titlePage ? height : 110;
                cs.addRect(0, height - band, width, band);
                cs.fill();

                float headingSize = titlePage ? 30 : 22;
                float y = height - (titlePage ? 160 : 65);
                for (String line : wrap(heading, font, headingSize, width - 2 * margin)) {
                    text(cs, font, headingSize, Color.WHITE, margin, y, line);
                    y -= headingSize * 1.25f;
                }
                y = titlePage ? y - 20 : height - 150;
                Color bodyColor = titlePage ? Color.WHITE : Color.DARK_GRAY;
                float size = titlePage ? 16 : 12;
                for (String paragraph : body) {
                    for (String line : wrap(paragraph, font, size, width - 2 * margin)) {
                        text(cs, font, size, bodyColor, margin, y, line);
                        y -= size * 1.4f;
                    }
                    y -= size * 0.6f;
                }
                if (pageNumber != null && !pageNumber.isEmpty()) {
                    text(cs, font, 10, titlePage ? Color.WHITE : Color.GRAY, width / 2 - 5, 25, pageNumber);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static void text(PDPageContentStream cs, PDFont font, float size, Color color, float x, float y, String line) throws IOException {
        cs.beginText();
        cs.setFont(font, size);
        cs.setNonStrokingColor(color);
        cs.newLineAtOffset(x, y);
        cs.showText(line);
        cs.endText();
    }

    private static List<String> wrap(String text, PDFont font, float size, float maxWidth) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * The text of the first page of a PDF, whitespace collapsed.
     */
    static String pdfText(File pdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ").trim();
        }
    }

    /**
     * The first page of a PDF as JPEG, scaled so that it is targetWidth pixels wide.
     */
    static void renderJpeg(File pdf, int targetWidth, File jpeg) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            float scale = targetWidth / doc.getPage(0).getMediaBox().getWidth();
            BufferedImage image = new PDFRenderer(doc).renderImage(0, scale, ImageType.RGB);
            jpeg.getParentFile().mkdirs();
            ImageIO.write(image, "jpg", jpeg);
        }
    }

    /**
     * A placeholder picture for a name: a PDF page in a colour taken from the name, with the name
     * as its text, rendered to JPEG.
     */
    static byte[] placeholderJpeg(String name) throws IOException {
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.7f);
        String label = name.substring(name.lastIndexOf('/') + 1).replace('-', ' ').replace('_', ' ');
        byte[] pdf = pagePdf(400, 300, color, label, List.of(), null, true);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            BufferedImage image = new PDFRenderer(doc).renderImage(0, 1.5f, ImageType.RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
    }

    /**
     * About one second of silence as MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono): a frame
     * header followed by zeroed side information and main data decodes as silence.
     */
    static byte[] silentMp3() {
        int frameLength = 144 * 128000 / 44100;
        byte[] data = new byte[frameLength * 38];
        for (int i = 0; i < 38; i++) {
            int at = i * frameLength;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0xC0;
        }
        return data;
    }

    /**
     * The smallest ISO base media file: an "ftyp" box and a "moov" box with a movie header
     * (no tracks, duration 0).
     */
    static byte[] emptyMp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), int32(512), "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        mvhd.writeBytes(int32(0));          // version + flags
        mvhd.writeBytes(int32(0));          // creation time
        mvhd.writeBytes(int32(0));          // modification time
        mvhd.writeBytes(int32(1000));       // time scale
        mvhd.writeBytes(int32(0));          // duration
        mvhd.writeBytes(int32(0x00010000)); // rate 1.0
        mvhd.writeBytes(new byte[] {1, 0}); // volume 1.0
        mvhd.writeBytes(new byte[10]);      // reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            mvhd.writeBytes(int32(m));
        }
        mvhd.writeBytes(new byte[24]);      // pre-defined
        mvhd.writeBytes(int32(1));          // next track id
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd.toByteArray());
        box(out, "moov", moov.toByteArray());
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] payload) {
        out.writeBytes(int32(payload.length + 8));
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(payload);
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * Zips a folder tree; entries named relative to root with '/'. A file called "mimetype" at
     * the root goes first and uncompressed, as EPUB requires.
     */
    static void zipFolder(File root, OutputStream target, Replacer replacer) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(target);
        File mimetype = new File(root, "mimetype");
        if (mimetype.isFile()) {
            byte[] bytes = Files.readAllBytes(mimetype.toPath());
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(bytes.length);
            CRC32 crc = new CRC32();
            crc.update(bytes);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(bytes);
            zip.closeEntry();
        }
        addTree(zip, root, "", replacer);
        zip.finish();
    }

    /**
     * Rewrites a file's bytes while zipping (null: keep them).
     */
    interface Replacer {
        byte[] replace(String entryName, byte[] bytes);
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix, Replacer replacer) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                addTree(zip, child, name + "/", replacer);
            } else if (!name.equals("mimetype")) {
                byte[] bytes = Files.readAllBytes(child.toPath());
                if (replacer != null) {
                    byte[] replaced = replacer.replace(name, bytes);
                    bytes = replaced != null ? replaced : bytes;
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(bytes);
                zip.closeEntry();
            }
        }
    }
}
