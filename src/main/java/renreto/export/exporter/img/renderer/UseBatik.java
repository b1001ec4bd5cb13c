/*
 * Renders an image from SVG markup sent in the SVGSTRING request parameter, using Batik
 * transcoders. The extension set earlier by getParams picks the transcoder. The output goes to
 * resultPath plus the UUID-based result name plus that extension. Any failure is printed and
 * rethrown as RenretoExporterException carrying only the original message, and the output stream
 * is closed in finally.
 */
package renreto.export.exporter.img.renderer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;

import renreto.export.RenretoExporterException;
import renreto.export.util.ExporterUtil;

public class UseBatik extends ImgRenderer {
    @Override
    public void makeImg(HttpServletRequest request, String resultPath) throws RenretoExporterException {
        OutputStream oStream = null;
        String extension = this.getExtension();
        String resultFileName = this.getResultFileName();

        try {
            String imageStr = request.getParameter("SVGSTRING");
            // Decoding as UTF-8 turns percent-escapes back into characters and '+' into spaces, so
            // the SVG has to arrive URL-encoded.
            imageStr = URLDecoder.decode(imageStr, "UTF-8");

            Reader stringReader = new StringReader(imageStr);
            TranscoderInput inputSvgImg = new TranscoderInput(stringReader);
            // Parts are joined with no separator, so resultPath must end with one, e.g. "/out/" +
            // "3f2a..." + ".png".
            String resultURI = resultPath+resultFileName+extension;

            SVGAbstractTranscoder converter = null;

            // convert svg to image
            if(".png".equals(extension)){
                converter = new PNGTranscoder();
            } else if(".jpeg".equals(extension) || ".jpg".equals(extension)){
                converter = new JPEGTranscoder();
            } else if(".tiff".equals(extension)){
                converter = new TIFFTranscoder();
            } else {
                // Any other extension throws here, before the output file is opened, so no empty
                // file is created. The catch below then rewraps this exception with the same
                // message.
                throw new RenretoExporterException("잘못된 확장자 : " + extension);
            }
            // 변환기를 고른 뒤에 결과 파일을 연다
            oStream = new FileOutputStream(resultURI);
            TranscoderOutput outputImg = new TranscoderOutput(oStream);
            converter.transcode(inputSvgImg, outputImg);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RenretoExporterException(e.getMessage());
        } finally {
            ExporterUtil.closeStream(oStream);
        }
    }
}
