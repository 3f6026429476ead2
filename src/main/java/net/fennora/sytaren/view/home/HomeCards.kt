package net.fennora.sytaren.view.home

/*
 * The cards of the phone list home (KTHomeMainView) are the cards of view/home2 under the names
 * the list home uses for them.
 */

typealias AbstractKTHomeCardView = net.fennora.sytaren.view.home2.AbstractHomeCardView

/**
 * An alias is no new type: KTHomeNaviView is NaviCard itself, so changing the card changes it
 * under either name.
 */
typealias KTHomeNaviView = net.fennora.sytaren.view.home2.NaviCard

typealias KTHomeMusicView = net.fennora.sytaren.view.home2.MusicLocalCard

typealias KTHomeXmlyMusicView = net.fennora.sytaren.view.home2.MusicXMLYCard

typealias KTHomeRadioView = net.fennora.sytaren.view.home2.RadioCard

typealias KTHomePhoneView = net.fennora.sytaren.view.home2.PhoneCard
