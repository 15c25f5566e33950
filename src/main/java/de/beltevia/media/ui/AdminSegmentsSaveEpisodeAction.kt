package de.beltevia.media.ui
