package io.dcloud.common.adapter.ui;

/*
 * Stand-in for the web-app runtime (not part of this project): the host that renders stream
 * apps' pages and runs their modules. It does only the host's part that the project's modules need.
 */
public class AdaContainerFrameItem {
}
