// Stand-in for the host platform's format source: a java.text.Format for the user's formats.
package kd.bos.entity.format;

public interface IFormat {
    java.text.Format getFormat(FormatObject formats);
}
