// Stand-in for the host platform's control Padding metadata: four sides as CSS lengths (a style takes it as its padding).
package kd.bos.metadata.form;

public class Padding extends Margin {
}
