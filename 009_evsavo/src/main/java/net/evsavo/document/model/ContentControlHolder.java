/*
 * Element holder adding one ElementContentControl reference, null until assigned.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.content_control.ElementContentControl;

public class ContentControlHolder extends ElementHolderBase {
    public ElementContentControl contentControl;
}
