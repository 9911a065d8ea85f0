// Stand-in for the host platform's list grid: its column controls.
package kd.bos.list;

public class ListGridView extends kd.bos.form.container.Container {
}
