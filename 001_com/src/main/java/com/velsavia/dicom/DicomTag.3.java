package com.velsavia.dicom;

/**
 * The tag of a DICOM element, made of a group number and an element number.
 */
public class DicomTag implements Comparable {

    /**
     * Every constant is built by one constructor call while the class is initialized, in the order
     * written. A static initializer that reads a constant declared further down would see null.
     * The group here is written as 0x4, which is the same value as 0x0004.
     */
    public static final DicomTag Tag4_5392 = new DicomTag((short) 0x4, (short) 5392);

    /**
     * From here on, each name spells the group and the element as four hex digits, the same digits
     * passed to the constructor. A new constant should follow that pattern and keep the ascending
     * order by group, then element. There are gaps wherever no constant is needed.
     */
    public static final DicomTag TAG_0018_9159 = new DicomTag((short) 0x0018, (short) 0x9159);
    public static final DicomTag TAG_0018_9166 = new DicomTag((short) 0x0018, (short) 0x9166);
    public static final DicomTag TAG_0018_9168 = new DicomTag((short) 0x0018, (short) 0x9168);
    public static final DicomTag TAG_0018_9169 = new DicomTag((short) 0x0018, (short) 0x9169);
    public static final DicomTag TAG_0018_9170 = new DicomTag((short) 0x0018, (short) 0x9170);
    public static final DicomTag TAG_0018_9171 = new DicomTag((short) 0x0018, (short) 0x9171);
    public static final DicomTag TAG_0018_9172 = new DicomTag((short) 0x0018, (short) 0x9172);
    public static final DicomTag TAG_0018_9173 = new DicomTag((short) 0x0018, (short) 0x9173);
    public static final DicomTag TAG_0018_9174 = new DicomTag((short) 0x0018, (short) 0x9174);
    public static final DicomTag TAG_0018_9175 = new DicomTag((short) 0x0018, (short) 0x9175);
    public static final DicomTag TAG_0018_9176 = new DicomTag((short) 0x0018, (short) 0x9176);
    public static final DicomTag TAG_0018_9177 = new DicomTag((short) 0x0018, (short) 0x9177);
    public static final DicomTag TAG_0018_9178 = new DicomTag((short) 0x0018, (short) 0x9178);
    public static final DicomTag TAG_0018_9179 = new DicomTag((short) 0x0018, (short) 0x9179);
    public static final DicomTag TAG_0018_9180 = new DicomTag((short) 0x0018, (short) 0x9180);
    public static final DicomTag TAG_0018_9181 = new DicomTag((short) 0x0018, (short) 0x9181);
    public static final DicomTag TAG_0018_9182 = new DicomTag((short) 0x0018, (short) 0x9182);
    public static final DicomTag TAG_0018_9183 = new DicomTag((short) 0x0018, (short) 0x9183);
    public static final DicomTag TAG_0018_9184 = new DicomTag((short) 0x0018, (short) 0x9184);
    public static final DicomTag TAG_0018_9185 = new DicomTag((short) 0x0018, (short) 0x9185);
    public static final DicomTag TAG_0018_9186 = new DicomTag((short) 0x0018, (short) 0x9186);
    public static final DicomTag TAG_0018_9195 = new DicomTag((short) 0x0018, (short) 0x9195);
    public static final DicomTag TAG_0018_9196 = new DicomTag((short) 0x0018, (short) 0x9196);
    public static final DicomTag TAG_0018_9197 = new DicomTag((short) 0x0018, (short) 0x9197);
    public static final DicomTag TAG_0018_9198 = new DicomTag((short) 0x0018, (short) 0x9198);
    public static final DicomTag TAG_0018_9199 = new DicomTag((short) 0x0018, (short) 0x9199);
    public static final DicomTag TAG_0018_9200 = new DicomTag((short) 0x0018, (short) 0x9200);
    public static final DicomTag TAG_0018_9214 = new DicomTag((short) 0x0018, (short) 0x9214);
    public static final DicomTag TAG_0018_9217 = new DicomTag((short) 0x0018, (short) 0x9217);
    public static final DicomTag TAG_0018_9218 = new DicomTag((short) 0x0018, (short) 0x9218);
    public static final DicomTag TAG_0018_9219 = new DicomTag((short) 0x0018, (short) 0x9219);
    public static final DicomTag TAG_0018_9220 = new DicomTag((short) 0x0018, (short) 0x9220);
    public static final DicomTag TAG_0018_9226 = new DicomTag((short) 0x0018, (short) 0x9226);
    public static final DicomTag TAG_0018_9227 = new DicomTag((short) 0x0018, (short) 0x9227);
    public static final DicomTag TAG_0018_9231 = new DicomTag((short) 0x0018, (short) 0x9231);
    public static final DicomTag TAG_0018_9232 = new DicomTag((short) 0x0018, (short) 0x9232);
    public static final DicomTag TAG_0018_9234 = new DicomTag((short) 0x0018, (short) 0x9234);
    public static final DicomTag TAG_0018_9236 = new DicomTag((short) 0x0018, (short) 0x9236);
    public static final DicomTag TAG_0018_9239 = new DicomTag((short) 0x0018, (short) 0x9239);
    public static final DicomTag TAG_0018_9240 = new DicomTag((short) 0x0018, (short) 0x9240);
    public static final DicomTag TAG_0018_9241 = new DicomTag((short) 0x0018, (short) 0x9241);
    public static final DicomTag TAG_0018_9250 = new DicomTag((short) 0x0018, (short) 0x9250);
    public static final DicomTag TAG_0018_9251 = new DicomTag((short) 0x0018, (short) 0x9251);
    public static final DicomTag TAG_0018_9252 = new DicomTag((short) 0x0018, (short) 0x9252);
    public static final DicomTag TAG_0018_9253 = new DicomTag((short) 0x0018, (short) 0x9253);
    public static final DicomTag TAG_0018_9254 = new DicomTag((short) 0x0018, (short) 0x9254);
    public static final DicomTag TAG_0018_9255 = new DicomTag((short) 0x0018, (short) 0x9255);
    public static final DicomTag TAG_0018_9256 = new DicomTag((short) 0x0018, (short) 0x9256);
    public static final DicomTag TAG_0018_9257 = new DicomTag((short) 0x0018, (short) 0x9257);
    public static final DicomTag TAG_0018_9258 = new DicomTag((short) 0x0018, (short) 0x9258);
    public static final DicomTag TAG_0018_9259 = new DicomTag((short) 0x0018, (short) 0x9259);
    /**
     * Hex digits A to F are written in upper case here, and the name uses the same case. The case
     * of hex digits does not change the value: 0x925A equals 0x925a, which is 37466 and is stored
     * as -28070.
     */
    public static final DicomTag TAG_0018_925A = new DicomTag((short) 0x0018, (short) 0x925A);
    public static final DicomTag TAG_0018_925B = new DicomTag((short) 0x0018, (short) 0x925B);
    public static final DicomTag TAG_0018_925C = new DicomTag((short) 0x0018, (short) 0x925C);
    public static final DicomTag TAG_0018_925D = new DicomTag((short) 0x0018, (short) 0x925D);
    public static final DicomTag TAG_0018_925E = new DicomTag((short) 0x0018, (short) 0x925E);
    public static final DicomTag TAG_0018_925F = new DicomTag((short) 0x0018, (short) 0x925F);
    public static final DicomTag TAG_0018_9260 = new DicomTag((short) 0x0018, (short) 0x9260);
    public static final DicomTag TAG_0018_9295 = new DicomTag((short) 0x0018, (short) 0x9295);
    public static final DicomTag TAG_0018_9296 = new DicomTag((short) 0x0018, (short) 0x9296);
    public static final DicomTag TAG_0018_9301 = new DicomTag((short) 0x0018, (short) 0x9301);
    public static final DicomTag TAG_0018_9302 = new DicomTag((short) 0x0018, (short) 0x9302);
    public static final DicomTag TAG_0018_9303 = new DicomTag((short) 0x0018, (short) 0x9303);
    public static final DicomTag TAG_0018_9304 = new DicomTag((short) 0x0018, (short) 0x9304);
    public static final DicomTag TAG_0018_9305 = new DicomTag((short) 0x0018, (short) 0x9305);
    public static final DicomTag TAG_0018_9306 = new DicomTag((short) 0x0018, (short) 0x9306);
    public static final DicomTag TAG_0018_9307 = new DicomTag((short) 0x0018, (short) 0x9307);
    public static final DicomTag TAG_0018_9308 = new DicomTag((short) 0x0018, (short) 0x9308);
    public static final DicomTag TAG_0018_9309 = new DicomTag((short) 0x0018, (short) 0x9309);
    public static final DicomTag TAG_0018_9310 = new DicomTag((short) 0x0018, (short) 0x9310);
    public static final DicomTag TAG_0018_9311 = new DicomTag((short) 0x0018, (short) 0x9311);
    public static final DicomTag TAG_0018_9312 = new DicomTag((short) 0x0018, (short) 0x9312);
    public static final DicomTag TAG_0018_9313 = new DicomTag((short) 0x0018, (short) 0x9313);
    public static final DicomTag TAG_0018_9314 = new DicomTag((short) 0x0018, (short) 0x9314);
    public static final DicomTag TAG_0018_9315 = new DicomTag((short) 0x0018, (short) 0x9315);
    public static final DicomTag TAG_0018_9316 = new DicomTag((short) 0x0018, (short) 0x9316);
    public static final DicomTag TAG_0018_9317 = new DicomTag((short) 0x0018, (short) 0x9317);
    public static final DicomTag TAG_0018_9318 = new DicomTag((short) 0x0018, (short) 0x9318);
    public static final DicomTag TAG_0018_9319 = new DicomTag((short) 0x0018, (short) 0x9319);
    public static final DicomTag TAG_0018_9320 = new DicomTag((short) 0x0018, (short) 0x9320);
    public static final DicomTag TAG_0018_9321 = new DicomTag((short) 0x0018, (short) 0x9321);
    public static final DicomTag TAG_0018_9322 = new DicomTag((short) 0x0018, (short) 0x9322);
    public static final DicomTag TAG_0018_9323 = new DicomTag((short) 0x0018, (short) 0x9323);
    public static final DicomTag TAG_0018_9324 = new DicomTag((short) 0x0018, (short) 0x9324);
    public static final DicomTag TAG_0018_9325 = new DicomTag((short) 0x0018, (short) 0x9325);
    public static final DicomTag TAG_0018_9326 = new DicomTag((short) 0x0018, (short) 0x9326);
    public static final DicomTag TAG_0018_9327 = new DicomTag((short) 0x0018, (short) 0x9327);
    public static final DicomTag TAG_0018_9328 = new DicomTag((short) 0x0018, (short) 0x9328);
    public static final DicomTag TAG_0018_9329 = new DicomTag((short) 0x0018, (short) 0x9329);
    public static final DicomTag TAG_0018_9330 = new DicomTag((short) 0x0018, (short) 0x9330);
    public static final DicomTag TAG_0018_9332 = new DicomTag((short) 0x0018, (short) 0x9332);
    public static final DicomTag TAG_0018_9333 = new DicomTag((short) 0x0018, (short) 0x9333);
    public static final DicomTag TAG_0018_9334 = new DicomTag((short) 0x0018, (short) 0x9334);
    public static final DicomTag TAG_0018_9335 = new DicomTag((short) 0x0018, (short) 0x9335);
    public static final DicomTag TAG_0018_9337 = new DicomTag((short) 0x0018, (short) 0x9337);
    public static final DicomTag TAG_0018_9338 = new DicomTag((short) 0x0018, (short) 0x9338);
    public static final DicomTag TAG_0018_9340 = new DicomTag((short) 0x0018, (short) 0x9340);
    public static final DicomTag TAG_0018_9341 = new DicomTag((short) 0x0018, (short) 0x9341);
    public static final DicomTag TAG_0018_9342 = new DicomTag((short) 0x0018, (short) 0x9342);
    public static final DicomTag TAG_0018_9343 = new DicomTag((short) 0x0018, (short) 0x9343);
    public static final DicomTag TAG_0018_9344 = new DicomTag((short) 0x0018, (short) 0x9344);
    public static final DicomTag TAG_0018_9345 = new DicomTag((short) 0x0018, (short) 0x9345);
    public static final DicomTag TAG_0018_9346 = new DicomTag((short) 0x0018, (short) 0x9346);
    public static final DicomTag TAG_0018_9351 = new DicomTag((short) 0x0018, (short) 0x9351);
    public static final DicomTag TAG_0018_9352 = new DicomTag((short) 0x0018, (short) 0x9352);
    public static final DicomTag TAG_0018_9353 = new DicomTag((short) 0x0018, (short) 0x9353);
    public static final DicomTag TAG_0018_9360 = new DicomTag((short) 0x0018, (short) 0x9360);
    public static final DicomTag TAG_0018_9401 = new DicomTag((short) 0x0018, (short) 0x9401);
    public static final DicomTag TAG_0018_9402 = new DicomTag((short) 0x0018, (short) 0x9402);
    public static final DicomTag TAG_0018_9403 = new DicomTag((short) 0x0018, (short) 0x9403);
    public static final DicomTag TAG_0018_9404 = new DicomTag((short) 0x0018, (short) 0x9404);
    public static final DicomTag TAG_0018_9405 = new DicomTag((short) 0x0018, (short) 0x9405);
    public static final DicomTag TAG_0018_9406 = new DicomTag((short) 0x0018, (short) 0x9406);
    public static final DicomTag TAG_0018_9407 = new DicomTag((short) 0x0018, (short) 0x9407);
    public static final DicomTag TAG_0018_9410 = new DicomTag((short) 0x0018, (short) 0x9410);
    public static final DicomTag TAG_0018_9412 = new DicomTag((short) 0x0018, (short) 0x9412);
    public static final DicomTag TAG_0018_9417 = new DicomTag((short) 0x0018, (short) 0x9417);
    public static final DicomTag TAG_0018_9420 = new DicomTag((short) 0x0018, (short) 0x9420);
    public static final DicomTag TAG_0018_9423 = new DicomTag((short) 0x0018, (short) 0x9423);
    public static final DicomTag TAG_0018_9424 = new DicomTag((short) 0x0018, (short) 0x9424);
    public static final DicomTag TAG_0018_9425 = new DicomTag((short) 0x0018, (short) 0x9425);
    public static final DicomTag TAG_0018_9426 = new DicomTag((short) 0x0018, (short) 0x9426);
    public static final DicomTag TAG_0018_9427 = new DicomTag((short) 0x0018, (short) 0x9427);
    public static final DicomTag TAG_0018_9428 = new DicomTag((short) 0x0018, (short) 0x9428);
    public static final DicomTag TAG_0018_9429 = new DicomTag((short) 0x0018, (short) 0x9429);
    public static final DicomTag TAG_0018_9430 = new DicomTag((short) 0x0018, (short) 0x9430);
    public static final DicomTag TAG_0018_9432 = new DicomTag((short) 0x0018, (short) 0x9432);
    public static final DicomTag TAG_0018_9433 = new DicomTag((short) 0x0018, (short) 0x9433);
    public static final DicomTag TAG_0018_9434 = new DicomTag((short) 0x0018, (short) 0x9434);
    public static final DicomTag TAG_0018_9435 = new DicomTag((short) 0x0018, (short) 0x9435);
    public static final DicomTag TAG_0018_9436 = new DicomTag((short) 0x0018, (short) 0x9436);
    public static final DicomTag TAG_0018_9437 = new DicomTag((short) 0x0018, (short) 0x9437);
    public static final DicomTag TAG_0018_9438 = new DicomTag((short) 0x0018, (short) 0x9438);
    public static final DicomTag TAG_0018_9439 = new DicomTag((short) 0x0018, (short) 0x9439);
    public static final DicomTag TAG_0018_9440 = new DicomTag((short) 0x0018, (short) 0x9440);
    public static final DicomTag TAG_0018_9441 = new DicomTag((short) 0x0018, (short) 0x9441);
    public static final DicomTag TAG_0018_9442 = new DicomTag((short) 0x0018, (short) 0x9442);
    public static final DicomTag TAG_0018_9447 = new DicomTag((short) 0x0018, (short) 0x9447);
    public static final DicomTag TAG_0018_9449 = new DicomTag((short) 0x0018, (short) 0x9449);
    public static final DicomTag TAG_0018_9451 = new DicomTag((short) 0x0018, (short) 0x9451);
    public static final DicomTag TAG_0018_9452 = new DicomTag((short) 0x0018, (short) 0x9452);
    public static final DicomTag TAG_0018_9455 = new DicomTag((short) 0x0018, (short) 0x9455);
    public static final DicomTag TAG_0018_9456 = new DicomTag((short) 0x0018, (short) 0x9456);
    public static final DicomTag TAG_0018_9457 = new DicomTag((short) 0x0018, (short) 0x9457);
    public static final DicomTag TAG_0018_9461 = new DicomTag((short) 0x0018, (short) 0x9461);
    public static final DicomTag TAG_0018_9462 = new DicomTag((short) 0x0018, (short) 0x9462);
    public static final DicomTag TAG_0018_9463 = new DicomTag((short) 0x0018, (short) 0x9463);
    public static final DicomTag TAG_0018_9464 = new DicomTag((short) 0x0018, (short) 0x9464);
    public static final DicomTag TAG_0018_9465 = new DicomTag((short) 0x0018, (short) 0x9465);
    public static final DicomTag TAG_0018_9466 = new DicomTag((short) 0x0018, (short) 0x9466);
    public static final DicomTag TAG_0018_9467 = new DicomTag((short) 0x0018, (short) 0x9467);
    public static final DicomTag TAG_0018_9468 = new DicomTag((short) 0x0018, (short) 0x9468);
    public static final DicomTag TAG_0018_9469 = new DicomTag((short) 0x0018, (short) 0x9469);
    public static final DicomTag TAG_0018_9470 = new DicomTag((short) 0x0018, (short) 0x9470);
    public static final DicomTag TAG_0018_9471 = new DicomTag((short) 0x0018, (short) 0x9471);
    public static final DicomTag TAG_0018_9472 = new DicomTag((short) 0x0018, (short) 0x9472);
    public static final DicomTag TAG_0018_9473 = new DicomTag((short) 0x0018, (short) 0x9473);
    public static final DicomTag TAG_0018_9474 = new DicomTag((short) 0x0018, (short) 0x9474);
    public static final DicomTag TAG_0018_9476 = new DicomTag((short) 0x0018, (short) 0x9476);
    public static final DicomTag TAG_0018_9477 = new DicomTag((short) 0x0018, (short) 0x9477);
    public static final DicomTag TAG_0018_9504 = new DicomTag((short) 0x0018, (short) 0x9504);
    public static final DicomTag TAG_0018_9506 = new DicomTag((short) 0x0018, (short) 0x9506);
    public static final DicomTag TAG_0018_9507 = new DicomTag((short) 0x0018, (short) 0x9507);
    public static final DicomTag TAG_0018_9508 = new DicomTag((short) 0x0018, (short) 0x9508);
    public static final DicomTag TAG_0018_9509 = new DicomTag((short) 0x0018, (short) 0x9509);
    public static final DicomTag TAG_0018_9510 = new DicomTag((short) 0x0018, (short) 0x9510);
    public static final DicomTag TAG_0018_9511 = new DicomTag((short) 0x0018, (short) 0x9511);
    public static final DicomTag TAG_0018_9514 = new DicomTag((short) 0x0018, (short) 0x9514);
    public static final DicomTag TAG_0018_9515 = new DicomTag((short) 0x0018, (short) 0x9515);
    public static final DicomTag TAG_0018_9516 = new DicomTag((short) 0x0018, (short) 0x9516);
    public static final DicomTag TAG_0018_9517 = new DicomTag((short) 0x0018, (short) 0x9517);
    public static final DicomTag TAG_0018_9524 = new DicomTag((short) 0x0018, (short) 0x9524);
    public static final DicomTag TAG_0018_9525 = new DicomTag((short) 0x0018, (short) 0x9525);
    public static final DicomTag TAG_0018_9526 = new DicomTag((short) 0x0018, (short) 0x9526);
    public static final DicomTag TAG_0018_9527 = new DicomTag((short) 0x0018, (short) 0x9527);
    public static final DicomTag TAG_0018_9528 = new DicomTag((short) 0x0018, (short) 0x9528);
    public static final DicomTag TAG_0018_9530 = new DicomTag((short) 0x0018, (short) 0x9530);
    public static final DicomTag TAG_0018_9531 = new DicomTag((short) 0x0018, (short) 0x9531);
    public static final DicomTag TAG_0018_9538 = new DicomTag((short) 0x0018, (short) 0x9538);
    public static final DicomTag TAG_0018_9601 = new DicomTag((short) 0x0018, (short) 0x9601);
    public static final DicomTag TAG_0018_9602 = new DicomTag((short) 0x0018, (short) 0x9602);
    public static final DicomTag TAG_0018_9603 = new DicomTag((short) 0x0018, (short) 0x9603);
    public static final DicomTag TAG_0018_9604 = new DicomTag((short) 0x0018, (short) 0x9604);
    public static final DicomTag TAG_0018_9605 = new DicomTag((short) 0x0018, (short) 0x9605);
    public static final DicomTag TAG_0018_9606 = new DicomTag((short) 0x0018, (short) 0x9606);
    public static final DicomTag TAG_0018_9607 = new DicomTag((short) 0x0018, (short) 0x9607);
    public static final DicomTag TAG_0018_9701 = new DicomTag((short) 0x0018, (short) 0x9701);
    public static final DicomTag TAG_0018_9715 = new DicomTag((short) 0x0018, (short) 0x9715);
    public static final DicomTag TAG_0018_9716 = new DicomTag((short) 0x0018, (short) 0x9716);
    public static final DicomTag TAG_0018_9717 = new DicomTag((short) 0x0018, (short) 0x9717);
    public static final DicomTag TAG_0018_9718 = new DicomTag((short) 0x0018, (short) 0x9718);
    public static final DicomTag TAG_0018_9719 = new DicomTag((short) 0x0018, (short) 0x9719);
    public static final DicomTag TAG_0018_9720 = new DicomTag((short) 0x0018, (short) 0x9720);
    public static final DicomTag TAG_0018_9721 = new DicomTag((short) 0x0018, (short) 0x9721);
    public static final DicomTag TAG_0018_9722 = new DicomTag((short) 0x0018, (short) 0x9722);
    public static final DicomTag TAG_0018_9723 = new DicomTag((short) 0x0018, (short) 0x9723);
    public static final DicomTag TAG_0018_9724 = new DicomTag((short) 0x0018, (short) 0x9724);
    public static final DicomTag TAG_0018_9725 = new DicomTag((short) 0x0018, (short) 0x9725);
    public static final DicomTag TAG_0018_9726 = new DicomTag((short) 0x0018, (short) 0x9726);
    public static final DicomTag TAG_0018_9727 = new DicomTag((short) 0x0018, (short) 0x9727);
    public static final DicomTag TAG_0018_9729 = new DicomTag((short) 0x0018, (short) 0x9729);
    public static final DicomTag TAG_0018_9732 = new DicomTag((short) 0x0018, (short) 0x9732);
    public static final DicomTag TAG_0018_9733 = new DicomTag((short) 0x0018, (short) 0x9733);
    public static final DicomTag TAG_0018_9734 = new DicomTag((short) 0x0018, (short) 0x9734);
    public static final DicomTag TAG_0018_9735 = new DicomTag((short) 0x0018, (short) 0x9735);
    public static final DicomTag TAG_0018_9736 = new DicomTag((short) 0x0018, (short) 0x9736);
    public static final DicomTag TAG_0018_9737 = new DicomTag((short) 0x0018, (short) 0x9737);
    public static final DicomTag TAG_0018_9738 = new DicomTag((short) 0x0018, (short) 0x9738);
    public static final DicomTag TAG_0018_9739 = new DicomTag((short) 0x0018, (short) 0x9739);
    public static final DicomTag TAG_0018_9740 = new DicomTag((short) 0x0018, (short) 0x9740);
    public static final DicomTag TAG_0018_9749 = new DicomTag((short) 0x0018, (short) 0x9749);
    public static final DicomTag TAG_0018_9751 = new DicomTag((short) 0x0018, (short) 0x9751);
    public static final DicomTag TAG_0018_9755 = new DicomTag((short) 0x0018, (short) 0x9755);
    public static final DicomTag TAG_0018_9756 = new DicomTag((short) 0x0018, (short) 0x9756);
    public static final DicomTag TAG_0018_9758 = new DicomTag((short) 0x0018, (short) 0x9758);
    public static final DicomTag TAG_0018_9759 = new DicomTag((short) 0x0018, (short) 0x9759);
    public static final DicomTag TAG_0018_9760 = new DicomTag((short) 0x0018, (short) 0x9760);
    public static final DicomTag TAG_0018_9761 = new DicomTag((short) 0x0018, (short) 0x9761);
    public static final DicomTag TAG_0018_9762 = new DicomTag((short) 0x0018, (short) 0x9762);
    public static final DicomTag TAG_0018_9763 = new DicomTag((short) 0x0018, (short) 0x9763);
    public static final DicomTag TAG_0018_9764 = new DicomTag((short) 0x0018, (short) 0x9764);
    public static final DicomTag TAG_0018_9765 = new DicomTag((short) 0x0018, (short) 0x9765);
    public static final DicomTag TAG_0018_9766 = new DicomTag((short) 0x0018, (short) 0x9766);
    public static final DicomTag TAG_0018_9767 = new DicomTag((short) 0x0018, (short) 0x9767);
    public static final DicomTag TAG_0018_9768 = new DicomTag((short) 0x0018, (short) 0x9768);
    public static final DicomTag TAG_0018_9769 = new DicomTag((short) 0x0018, (short) 0x9769);
    public static final DicomTag TAG_0018_9770 = new DicomTag((short) 0x0018, (short) 0x9770);
    public static final DicomTag TAG_0018_9771 = new DicomTag((short) 0x0018, (short) 0x9771);
    public static final DicomTag TAG_0018_9772 = new DicomTag((short) 0x0018, (short) 0x9772);
    /**
     * The 0x98xx elements are negative shorts as well. For example, 0x980F is 38927, stored as
     * 38927 - 65536 = -26609.
     */
    public static final DicomTag TAG_0018_9801 = new DicomTag((short) 0x0018, (short) 0x9801);
    public static final DicomTag TAG_0018_9803 = new DicomTag((short) 0x0018, (short) 0x9803);
    public static final DicomTag TAG_0018_9804 = new DicomTag((short) 0x0018, (short) 0x9804);
    public static final DicomTag TAG_0018_9805 = new DicomTag((short) 0x0018, (short) 0x9805);
    public static final DicomTag TAG_0018_9806 = new DicomTag((short) 0x0018, (short) 0x9806);
    public static final DicomTag TAG_0018_9807 = new DicomTag((short) 0x0018, (short) 0x9807);
    public static final DicomTag TAG_0018_9808 = new DicomTag((short) 0x0018, (short) 0x9808);
    public static final DicomTag TAG_0018_9809 = new DicomTag((short) 0x0018, (short) 0x9809);
    /**
     * There is no constant for element 0x980A. The list runs from 0x9809 straight to 0x980B.
     */
    public static final DicomTag TAG_0018_980B = new DicomTag((short) 0x0018, (short) 0x980B);
    public static final DicomTag TAG_0018_980C = new DicomTag((short) 0x0018, (short) 0x980C);
    public static final DicomTag TAG_0018_980D = new DicomTag((short) 0x0018, (short) 0x980D);
    public static final DicomTag TAG_0018_980E = new DicomTag((short) 0x0018, (short) 0x980E);
    public static final DicomTag TAG_0018_980F = new DicomTag((short) 0x0018, (short) 0x980F);
    /**
     * The literal 0x0A001 has five hex digits, but the leading zero does not change the value. It
     * equals 0xA001, which is 40961 and is stored as 40961 - 65536 = -24575. The name keeps the
     * usual four digits.
     */
    public static final DicomTag TAG_0018_A001 = new DicomTag((short) 0x0018, (short) 0x0A001);
    public static final DicomTag TAG_0018_A002 = new DicomTag((short) 0x0018, (short) 0x0A002);
    public static final DicomTag TAG_0018_A003 = new DicomTag((short) 0x0018, (short) 0x0A003);

    /**
     * Group 0x0020 is 32 and fits in a short, so the group stays positive. The element literal
     * here is written in lower case, 0x000d, while the name uses 0x000D. Both are the same value,
     * 13.
     */
    public static final DicomTag TAG_0020_000D = new DicomTag((short) 0x0020, (short) 0x000d);
    public static final DicomTag TAG_0020_000E = new DicomTag((short) 0x0020, (short) 0x000e);
    public static final DicomTag TAG_0020_0010 = new DicomTag((short) 0x0020, (short) 0x0010);
    public static final DicomTag TAG_0020_0011 = new DicomTag((short) 0x0020, (short) 0x0011);
    public static final DicomTag TAG_0020_0012 = new DicomTag((short) 0x0020, (short) 0x0012);
    public static final DicomTag TAG_0020_0013 = new DicomTag((short) 0x0020, (short) 0x0013);
    public static final DicomTag TAG_0020_0014 = new DicomTag((short) 0x0020, (short) 0x0014);
    public static final DicomTag TAG_0020_0015 = new DicomTag((short) 0x0020, (short) 0x0015);
    public static final DicomTag TAG_0020_0016 = new DicomTag((short) 0x0020, (short) 0x0016);
    public static final DicomTag TAG_0020_0017 = new DicomTag((short) 0x0020, (short) 0x0017);
    public static final DicomTag TAG_0020_0018 = new DicomTag((short) 0x0020, (short) 0x0018);
    public static final DicomTag TAG_0020_0019 = new DicomTag((short) 0x0020, (short) 0x0019);
    public static final DicomTag TAG_0020_0020 = new DicomTag((short) 0x0020, (short) 0x0020);
    public static final DicomTag TAG_0020_0022 = new DicomTag((short) 0x0020, (short) 0x0022);
    public static final DicomTag TAG_0020_0024 = new DicomTag((short) 0x0020, (short) 0x0024);
    public static final DicomTag TAG_0020_0026 = new DicomTag((short) 0x0020, (short) 0x0026);
    public static final DicomTag TAG_0020_0030 = new DicomTag((short) 0x0020, (short) 0x0030);
    public static final DicomTag TAG_0020_0032 = new DicomTag((short) 0x0020, (short) 0x0032);
    public static final DicomTag TAG_0020_0035 = new DicomTag((short) 0x0020, (short) 0x0035);
    public static final DicomTag TAG_0020_0037 = new DicomTag((short) 0x0020, (short) 0x0037);
    public static final DicomTag TAG_0020_0050 = new DicomTag((short) 0x0020, (short) 0x0050);
    public static final DicomTag TAG_0020_0052 = new DicomTag((short) 0x0020, (short) 0x0052);
    public static final DicomTag TAG_0020_0060 = new DicomTag((short) 0x0020, (short) 0x0060);
    public static final DicomTag TAG_0020_0062 = new DicomTag((short) 0x0020, (short) 0x0062);
    public static final DicomTag TAG_0020_0070 = new DicomTag((short) 0x0020, (short) 0x0070);
    public static final DicomTag TAG_0020_0080 = new DicomTag((short) 0x0020, (short) 0x0080);
    /**
     * 0x00AA is 170, well inside the positive short range, so the cast leaves it unchanged.
     */
    public static final DicomTag TAG_0020_00AA = new DicomTag((short) 0x0020, (short) 0x00AA);
    public static final DicomTag TAG_0020_0100 = new DicomTag((short) 0x0020, (short) 0x0100);
    public static final DicomTag TAG_0020_0105 = new DicomTag((short) 0x0020, (short) 0x0105);
    public static final DicomTag TAG_0020_0110 = new DicomTag((short) 0x0020, (short) 0x0110);
    public static final DicomTag TAG_0020_0200 = new DicomTag((short) 0x0020, (short) 0x0200);
    public static final DicomTag TAG_0020_1000 = new DicomTag((short) 0x0020, (short) 0x1000);
    public static final DicomTag TAG_0020_1001 = new DicomTag((short) 0x0020, (short) 0x1001);
    public static final DicomTag TAG_0020_1002 = new DicomTag((short) 0x0020, (short) 0x1002);
    public static final DicomTag TAG_0020_1003 = new DicomTag((short) 0x0020, (short) 0x1003);
    public static final DicomTag TAG_0020_1004 = new DicomTag((short) 0x0020, (short) 0x1004);
    public static final DicomTag TAG_0020_1005 = new DicomTag((short) 0x0020, (short) 0x1005);
    public static final DicomTag TAG_0020_1020 = new DicomTag((short) 0x0020, (short) 0x1020);
    public static final DicomTag TAG_0020_1040 = new DicomTag((short) 0x0020, (short) 0x1040);
    public static final DicomTag TAG_0020_1041 = new DicomTag((short) 0x0020, (short) 0x1041);
    public static final DicomTag TAG_0020_1070 = new DicomTag((short) 0x0020, (short) 0x1070);
    public static final DicomTag TAG_0020_1200 = new DicomTag((short) 0x0020, (short) 0x1200);
    public static final DicomTag TAG_0020_1202 = new DicomTag((short) 0x0020, (short) 0x1202);
    public static final DicomTag TAG_0020_1204 = new DicomTag((short) 0x0020, (short) 0x1204);
    public static final DicomTag TAG_0020_1206 = new DicomTag((short) 0x0020, (short) 0x1206);
    public static final DicomTag TAG_0020_1208 = new DicomTag((short) 0x0020, (short) 0x1208);
    public static final DicomTag TAG_0020_1209 = new DicomTag((short) 0x0020, (short) 0x1209);
    public static final DicomTag TAG_0020_3100 = new DicomTag((short) 0x0020, (short) 0x3100);
    public static final DicomTag TAG_0020_3401 = new DicomTag((short) 0x0020, (short) 0x3401);
    public static final DicomTag TAG_0020_3402 = new DicomTag((short) 0x0020, (short) 0x3402);
    public static final DicomTag TAG_0020_3403 = new DicomTag((short) 0x0020, (short) 0x3403);
    public static final DicomTag TAG_0020_3404 = new DicomTag((short) 0x0020, (short) 0x3404);
    public static final DicomTag TAG_0020_3405 = new DicomTag((short) 0x0020, (short) 0x3405);
    public static final DicomTag TAG_0020_3406 = new DicomTag((short) 0x0020, (short) 0x3406);
    /**
     * 0x4000 is 16384 and 0x5000 is 20480. Both are below Short.MAX_VALUE, which is 32767, so
     * these elements are still stored as positive numbers.
     */
    public static final DicomTag TAG_0020_4000 = new DicomTag((short) 0x0020, (short) 0x4000);
    public static final DicomTag TAG_0020_5000 = new DicomTag((short) 0x0020, (short) 0x5000);
    public static final DicomTag TAG_0020_5002 = new DicomTag((short) 0x0020, (short) 0x5002);
    /**
     * This is the first element in group 0x0020 that passes 0x7FFF. 0x9056 is 36950 and is stored
     * as 36950 - 65536 = -28586. From here to the end of the group, every stored element is
     * negative.
     */
    public static final DicomTag TAG_0020_9056 = new DicomTag((short) 0x0020, (short) 0x9056);
    public static final DicomTag TAG_0020_9057 = new DicomTag((short) 0x0020, (short) 0x9057);
    public static final DicomTag TAG_0020_9071 = new DicomTag((short) 0x0020, (short) 0x9071);
    public static final DicomTag TAG_0020_9072 = new DicomTag((short) 0x0020, (short) 0x9072);
    public static final DicomTag TAG_0020_9111 = new DicomTag((short) 0x0020, (short) 0x9111);
    public static final DicomTag TAG_0020_9113 = new DicomTag((short) 0x0020, (short) 0x9113);
    public static final DicomTag TAG_0020_9116 = new DicomTag((short) 0x0020, (short) 0x9116);
    public static final DicomTag TAG_0020_9128 = new DicomTag((short) 0x0020, (short) 0x9128);
    public static final DicomTag TAG_0020_9153 = new DicomTag((short) 0x0020, (short) 0x9153);
    public static final DicomTag TAG_0020_9154 = new DicomTag((short) 0x0020, (short) 0x9154);
    public static final DicomTag TAG_0020_9155 = new DicomTag((short) 0x0020, (short) 0x9155);
    public static final DicomTag TAG_0020_9156 = new DicomTag((short) 0x0020, (short) 0x9156);
    public static final DicomTag TAG_0020_9157 = new DicomTag((short) 0x0020, (short) 0x9157);
    public static final DicomTag TAG_0020_9158 = new DicomTag((short) 0x0020, (short) 0x9158);
    public static final DicomTag TAG_0020_9161 = new DicomTag((short) 0x0020, (short) 0x9161);
    public static final DicomTag TAG_0020_9162 = new DicomTag((short) 0x0020, (short) 0x9162);
    public static final DicomTag TAG_0020_9163 = new DicomTag((short) 0x0020, (short) 0x9163);
    public static final DicomTag TAG_0020_9164 = new DicomTag((short) 0x0020, (short) 0x9164);
    public static final DicomTag TAG_0020_9165 = new DicomTag((short) 0x0020, (short) 0x9165);
    public static final DicomTag TAG_0020_9167 = new DicomTag((short) 0x0020, (short) 0x9167);
    public static final DicomTag TAG_0020_9213 = new DicomTag((short) 0x0020, (short) 0x9213);
    public static final DicomTag TAG_0020_9221 = new DicomTag((short) 0x0020, (short) 0x9221);
    public static final DicomTag TAG_0020_9222 = new DicomTag((short) 0x0020, (short) 0x9222);
    public static final DicomTag TAG_0020_9228 = new DicomTag((short) 0x0020, (short) 0x9228);
    public static final DicomTag TAG_0020_9238 = new DicomTag((short) 0x0020, (short) 0x9238);
    public static final DicomTag TAG_0020_9241 = new DicomTag((short) 0x0020, (short) 0x9241);
    public static final DicomTag TAG_0020_9245 = new DicomTag((short) 0x0020, (short) 0x9245);
    public static final DicomTag TAG_0020_9246 = new DicomTag((short) 0x0020, (short) 0x9246);
    public static final DicomTag TAG_0020_9247 = new DicomTag((short) 0x0020, (short) 0x9247);
    public static final DicomTag TAG_0020_9248 = new DicomTag((short) 0x0020, (short) 0x9248);
    public static final DicomTag TAG_0020_9249 = new DicomTag((short) 0x0020, (short) 0x9249);
    public static final DicomTag TAG_0020_9250 = new DicomTag((short) 0x0020, (short) 0x9250);
    public static final DicomTag TAG_0020_9251 = new DicomTag((short) 0x0020, (short) 0x9251);
    public static final DicomTag TAG_0020_9252 = new DicomTag((short) 0x0020, (short) 0x9252);
    public static final DicomTag TAG_0020_9253 = new DicomTag((short) 0x0020, (short) 0x9253);
    public static final DicomTag TAG_0020_9254 = new DicomTag((short) 0x0020, (short) 0x9254);
    public static final DicomTag TAG_0020_9255 = new DicomTag((short) 0x0020, (short) 0x9255);
    public static final DicomTag TAG_0020_9256 = new DicomTag((short) 0x0020, (short) 0x9256);
    public static final DicomTag TAG_0020_9257 = new DicomTag((short) 0x0020, (short) 0x9257);
    public static final DicomTag TAG_0020_9301 = new DicomTag((short) 0x0020, (short) 0x9301);
    public static final DicomTag TAG_0020_9302 = new DicomTag((short) 0x0020, (short) 0x9302);
    public static final DicomTag TAG_0020_9307 = new DicomTag((short) 0x0020, (short) 0x9307);
    public static final DicomTag TAG_0020_9308 = new DicomTag((short) 0x0020, (short) 0x9308);
    public static final DicomTag TAG_0020_9309 = new DicomTag((short) 0x0020, (short) 0x9309);
    /**
     * There is no constant for element 0x930B. The list goes from 0x930A straight to 0x930C.
     */
    public static final DicomTag TAG_0020_930A = new DicomTag((short) 0x0020, (short) 0x930A);
    public static final DicomTag TAG_0020_930C = new DicomTag((short) 0x0020, (short) 0x930C);
    public static final DicomTag TAG_0020_930D = new DicomTag((short) 0x0020, (short) 0x930D);
    public static final DicomTag TAG_0020_930E = new DicomTag((short) 0x0020, (short) 0x930E);
    public static final DicomTag TAG_0020_930F = new DicomTag((short) 0x0020, (short) 0x930F);
    public static final DicomTag TAG_0020_9310 = new DicomTag((short) 0x0020, (short) 0x9310);
    public static final DicomTag TAG_0020_9311 = new DicomTag((short) 0x0020, (short) 0x9311);
    public static final DicomTag TAG_0020_9312 = new DicomTag((short) 0x0020, (short) 0x9312);
    public static final DicomTag TAG_0020_9313 = new DicomTag((short) 0x0020, (short) 0x9313);
    public static final DicomTag TAG_0020_9421 = new DicomTag((short) 0x0020, (short) 0x9421);
    public static final DicomTag TAG_0020_9450 = new DicomTag((short) 0x0020, (short) 0x9450);
    public static final DicomTag TAG_0020_9453 = new DicomTag((short) 0x0020, (short) 0x9453);
    public static final DicomTag TAG_0020_9518 = new DicomTag((short) 0x0020, (short) 0x9518);
    public static final DicomTag TAG_0020_9529 = new DicomTag((short) 0x0020, (short) 0x9529);
    /**
     * 0x9536 is 38198, stored as 38198 - 65536 = -27338. This is the last, and unsigned largest,
     * element defined for group 0x0020.
     */
    public static final DicomTag TAG_0020_9536 = new DicomTag((short) 0x0020, (short) 0x9536);

    /**
     * Every element in group 0x0022 in this list is at most 0x0013, which is 19, so all of these
     * values stay positive after the cast. Signed and unsigned comparison give the same order
     * within this group.
     */
    public static final DicomTag TAG_0022_0001 = new DicomTag((short) 0x0022, (short) 0x0001);
    public static final DicomTag TAG_0022_0002 = new DicomTag((short) 0x0022, (short) 0x0002);
    public static final DicomTag TAG_0022_0003 = new DicomTag((short) 0x0022, (short) 0x0003);
    public static final DicomTag TAG_0022_0004 = new DicomTag((short) 0x0022, (short) 0x0004);
    public static final DicomTag TAG_0022_0005 = new DicomTag((short) 0x0022, (short) 0x0005);
    public static final DicomTag TAG_0022_0006 = new DicomTag((short) 0x0022, (short) 0x0006);
    public static final DicomTag TAG_0022_0007 = new DicomTag((short) 0x0022, (short) 0x0007);
    public static final DicomTag TAG_0022_0008 = new DicomTag((short) 0x0022, (short) 0x0008);
    public static final DicomTag TAG_0022_0009 = new DicomTag((short) 0x0022, (short) 0x0009);
    /**
     * Lower-case hex digits again. 0x000a to 0x000e are 10 to 14, and the names spell them in
     * upper case.
     */
    public static final DicomTag TAG_0022_000A = new DicomTag((short) 0x0022, (short) 0x000a);
    public static final DicomTag TAG_0022_000B = new DicomTag((short) 0x0022, (short) 0x000b);
    public static final DicomTag TAG_0022_000C = new DicomTag((short) 0x0022, (short) 0x000c);
    public static final DicomTag TAG_0022_000D = new DicomTag((short) 0x0022, (short) 0x000d);
    public static final DicomTag TAG_0022_000E = new DicomTag((short) 0x0022, (short) 0x000e);
    /**
     * There is no constant for element 0x000F. The list goes from 0x000E straight to 0x0010, which
     * is 16.
     */
    public static final DicomTag TAG_0022_0010 = new DicomTag((short) 0x0022, (short) 0x0010);
    public static final DicomTag TAG_0022_0011 = new DicomTag((short) 0x0022, (short) 0x0011);
    public static final DicomTag TAG_0022_0012 = new DicomTag((short) 0x0022, (short) 0x0012);
    public static final DicomTag TAG_0022_0013 = new DicomTag((short) 0x0022, (short) 0x0013);
}
