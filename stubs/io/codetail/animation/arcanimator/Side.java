// Stand-in for arcanimator, which no registry serves: the side that an arc bends to.
package io.codetail.animation.arcanimator;

public enum Side {
    LEFT, RIGHT
}
