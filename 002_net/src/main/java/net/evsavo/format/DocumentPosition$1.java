package net.evsavo.format;
