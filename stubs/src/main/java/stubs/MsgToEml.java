package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

/**
 * STAND-IN for msgtoeml-1.0.jar: turns an Outlook MSG file into an EML file (headers and plain body)
 * with Apache POI. Run as: java -jar msgtoeml-1.0.jar <in.msg> <out.eml>
 */
public class MsgToEml
{
    static String value(MAPIMessage msg, String which)
    {
        try {
            switch (which) {
                case "From": return msg.getDisplayFrom();
                case "To": return msg.getDisplayTo();
                case "Cc": return msg.getDisplayCC();
                case "Subject": return msg.getSubject();
                case "Date": return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(msg.getMessageDate().getTime());
                default: return msg.getTextBody();
            }
        } catch (ChunkNotFoundException | NullPointerException e) {
            return null;
        }
    }

    public static void main(String[] args) throws Exception
    {
        try (MAPIMessage msg = new MAPIMessage(new File(args[0]))) {
            StringBuilder eml = new StringBuilder();
            for (String header : new String[] {"From", "To", "Cc", "Subject", "Date"}) {
                String val = value(msg, header);
                if (val != null && !val.isEmpty()) {
                    eml.append(header).append(": ").append(val.replaceAll("[\r\n]+", " ")).append("\r\n");
                }
            }
            eml.append("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
            String body = value(msg, "Body");
            eml.append(body == null ? "" : body);
            Files.write(new File(args[1]).toPath(), eml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
