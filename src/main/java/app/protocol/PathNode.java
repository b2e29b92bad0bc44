/*
 * Builds a chain of links, each holding its parent and its own index, that can be compared and
 * printed child first. The of factory returns the shared Node.ROOT for a null parent with index
 * Integer.MAX_VALUE, and otherwise creates a new link.
 */
package app.protocol;

public class PathNode extends Node {

  public static PathNode of(Node parent, int index) {
    if (index == Integer.MAX_VALUE && parent == null) {
      return Node.ROOT;
    }
    return new PathNode(parent, index);
  }

  public final Node parent;
  public final int index;

  PathNode(Node parent, int index) {
    super(parent != null ? Node.combine(parent, index) : Node.root());
    this.parent = parent;
    this.index = index;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PathNode)) return false;
    if (this.hashCode() != o.hashCode()) return false;
    PathNode on = (PathNode)o;
    return this.index == on.index && this.parent != null && this.parent.equals(on.parent);
  }

  @Override
  public Node getParent(int off) {
    return parent;
  }

  @Override
  public int getIndex(int off) {
    return index;
  }

  @Override
  public int getSize() {
    return 1;
  }

  @Override
  public String toString() {
    String parentString = parent != null ? parent.toString() : "";
    if (parentString.length() == 0) {
      // A link with no printable parent stands alone: MAX_VALUE prints as $, and any other index
      // prints as its number. Otherwise the index comes first, so index 2 under a parent printing
      // 7 gives "2 7".
      return index == Integer.MAX_VALUE ? "$" : String.valueOf(index);
    }
    return index + " " + parentString;
  }
}
