// Stand-in for the host platform's IconField metadata.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field {
}
