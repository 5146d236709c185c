/*
 * Reads an XML document whose root is <xml> into an InitialMessage. Each child of <message>
 * (title, longtext, button_title, link_android, link_button_title, block) is copied into the
 * matching field by its own end-text listener. Parse errors are only logged, and fields read
 * before the error keep their values. The result is null unless a title was read, so a document
 * without a title yields no message.
 */
package de.seltatec.android.core.xml;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;

public class InitialAppMessageParser {

    private final InputStream inputStream;

    /**
     * Holds the message texts; fields whose element is missing stay null, and block stays false.
     */
    public class InitialMessage {
        private String title;
        private String longtext;
        private String buttonTitle;
        private String linkAndroid;
        private String linkButtonTitle;
        private boolean block = false;

        public boolean isBlock() {
            return block;
        }

        public void setBlock(boolean block) {
            this.block = block;
        }

        public String getButtonTitle() {
            return buttonTitle;
        }

        public String getLinkAndroid() {
            return linkAndroid;
        }

        public String getLinkButtonTitle() {
            return linkButtonTitle;
        }

        public String getLongtext() {
            return longtext;
        }

        public String getTitle() {
            return title;
        }

        public void setButtonTitle(String buttonTitle) {
            this.buttonTitle = buttonTitle;
        }

        public void setLinkAndroid(String linkAndroid) {
            this.linkAndroid = linkAndroid;
        }

        public void setLinkButtonTitle(String linkButtonTitle) {
            this.linkButtonTitle = linkButtonTitle;
        }

        public void setLongtext(String longtext) {
            this.longtext = longtext;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }


    public InitialMessage parseMessage() {
        final InitialMessage message = new InitialMessage();

        // A document with any other root element name matches no listener, and the method returns
        // null.
        RootElement root = new RootElement("xml");

        root.getChild("message").getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                message.setTitle(body);
            }
        });

        root.getChild("message").getChild("longtext").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                message.setLongtext(body);
            }
        });

        root.getChild("message").getChild("button_title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                message.setButtonTitle(body);
            }
        });


        root.getChild("message").getChild("link_android").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                message.setLinkAndroid(body);
            }
        });

        root.getChild("message").getChild("link_button_title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                message.setLinkButtonTitle(body);
            }
        });


        root.getChild("message").getChild("block").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Only "true", in any case, sets block; any other text clears it.
                message.setBlock(body.toLowerCase().equals("true"));
            }
        });


        try {
            // Parsing stops at the first error; when the title came before it, a partial message
            // is still returned.
            Xml.parse(this.inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Throwable t) {
            Log.e("SELTATEC", "error parsing login result: " + Log.getStackTraceString(t));
        }

        // The title alone decides whether a message exists; the other fields may still be null.
        if (message.getTitle() != null) {
            return message;
        } else {
            return null;
        }
    }

    public InitialAppMessageParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
