/**
 * Builds and interprets one EPNP text request for a single memory item. GetEPNP assembles a PLC
 * prefix, a command with the address and, for writes, the hex data. It picks between the Fw400
 * layout and the older layout, with its short, long and indexed forms, from the width in
 * epnptypelen, the address and the bit mask. After the exchange, setValid or setUnvalid parses the
 * answer into dataBIN and sets valid, then reports both to the owning DataMem with the element's
 * index and the rebuilt request. Both result methods call GetEPNP again, so pointer, width, mask,
 * direction and dataBIN must not change between sending and answering.
 */
public class ElementEPNP {

    // bude promenny obsah
    DataMemPointer pointer = new DataMemPointer();  // obsahuje odkaz na PLC a adresu

    // casti bude mit definovane na zacatku a nebude se menit
    int epnptypelen = 8;            // pocet bitu 8, 16, 32 nebo -1 po bitech
    /**
     * In bit mode (width -1) only the lowest set bit among the low eight is used as the bit
     * number; the whole mask is also sent in the 2A/2B short form and ANDed into long-form read
     * results.
     */
    int epnpbitmask = 0xffffffff;   // jake bity jsou platne
    /**
     * Selects the read or write command codes and, for writes, whether data is appended to the
     * request.
     */
    DataMem.DIRECTION direction = DataMem.DIRECTION.ReadData;

    /**
     * Receives every result through ProcessData; index tells the owner which of its items this
     * element is, and stays -1 unless it is set from outside.
     */
    DataMem parentDataMem; // kvuli predani vysledku
    int index = -1;

    // Pomocne promene, ktere ukladaji vysledek
    long dataBIN = 0;
    /**
     * Set true by setValid and false by setUnvalid; for a write it only means that an answer
     * arrived.
     */
    boolean valid = false;

    /**
     * Static, so one switch changes the request layout for every element at once.
     */
    public static boolean IsFw400 = false; // globalni promena pro zmenu adresovani

    public static final int BIT_INDEX_MIN = 0;
    /**
     * Highest bit number of the bit form: address 0x227 (551) with bit 7 gives (551 - 512) * 8 + 7
     * = 319.
     */
    public static final int BIT_INDEX_MAX = 319;
    /**
     * Subtracted from bit numbers 128 to 191 to get the indexed form, giving 64 to 127, inside
     * M_INDEX_MIN..M_INDEX_MAX.
     */
    public static final int M_INDEX_OFFSET = 0x40;  // 64
    public static final int M_INDEX_MIN = 0;
    public static final int M_INDEX_MAX = 127;
    /**
     * The 16-bit indexed form produces indexes 32 to 63, which lie within this range.
     */
    public static final int D_INDEX_MIN = 0;
    public static final int D_INDEX_MAX = 63;

    /**
     * dataBIN starts at zero, so a write issued without setting it sends zeros.
     */
    public ElementEPNP(DataMem parent) {
        dataBIN = 0;
        parentDataMem = parent;
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "0A1F" gives {0x0A, 0x1F}; the length must
     * be even, or charAt(i + 1) throws on the last digit.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns the position of the lowest set bit among the low eight bits, e.g. 0x08 gives 3; a
     * mask with none of them set also gives 0, the same result as bit 0.
     */
    byte Radix_2(int bitmask) {// Pouzivane s GetEPNP
        // Nalezne nejnizsi index (predpoklada jednu jednicku, jinak to bude vracet jenom nejnizsi, ktere nemusi byt tou pozadovanou)
        for (byte i = 0; i < 8; i++) {
            if ((bitmask & 1) != 0) {
                return i;
            }
            bitmask >>= 1;
        }
        return 0; // nenalezeno
    }

    enum EPNPPART {
        epnpAll,
        epnpPLC,
        epnpDotaz,
        epnpData
    }

    // Vraci pozadovanou cast EPNP String
    String GetEPNP(EPNPPART part) {
        // A null pointer, or an unset address (-1) checked below, yields an empty string for every
        // part.
        if (pointer == null) return "";

        // A PLC number of 5 becomes "@05", and -1 leaves no prefix; parts start empty, so with
        // assertions disabled an unrecognised width just leaves the command empty.
        String cs_plc = "";
        String cs_cmd = "";
        String cs_data = "";

        // Plc part
        if (pointer.plc != -1)
            cs_plc = String.format("@%02X", pointer.plc);

        if (pointer.memaddr == -1)
            return ""; // nejaka chybka, nemela by se zobrazit

        // A ted uz jenom porovnavat co je co
        if (IsFw400) {
            // 0xff marks that no width matched, which the assert after the switch checks.
            int ctrl = 0xff; // neplatna hodnota

            switch (epnptypelen) {
                case 8:
                    ctrl = 0x41;
                    break;
                case 16:
                    ctrl = 0x81;
                    break;
                case 32:
                    ctrl = 0xC1;
                    break;
                case -1:// lze cist jenom jeden bit
                    // In bit mode the control byte is the bit number, with 0x8 added when a
                    // nonzero value is written, e.g. mask 0x04 writing 1 gives 2 | 8 = 0x0A.
                    ctrl = Radix_2(epnpbitmask);
                    if (direction == DataMem.DIRECTION.WriteData && dataBIN != 0) // pokud je 1
                        ctrl |= 0x8;
                    break;
                default:
                    assert (false);
                    break;
            }
            assert (ctrl != 0xff);
            // ctrl
            if (direction == DataMem.DIRECTION.ReadData) {
                // Read and write share one layout: the code, eight hex digits of address, then two
                // of control, e.g. a 16-bit read at 0x100 gives "2E0000010081".
                cs_cmd = String.format("2E%08X%02X", pointer.memaddr, ctrl);
            } else {
                cs_cmd = String.format("2F%08X%02X", pointer.memaddr, ctrl);
            }
        } else {
            switch (epnptypelen) {
                case 8:
                    if (direction == DataMem.DIRECTION.ReadData) {
                        // Addresses 1 to 65534 use the short form with four hex digits; 0 and
                        // anything from 65535 up use the long form with "01" and eight hex digits,
                        // e.g. 0x10 reads as "400010" and 0x12345 as "2C0100012345".
                        if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                            cs_cmd = String.format("40%04X", pointer.memaddr);
                        } else {
                            cs_cmd = String.format("2C%02d%08X", 1, pointer.memaddr);
                        }
                    } else {
                        if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                            cs_cmd = String.format("41%04X", pointer.memaddr);
                        } else {
                            cs_cmd = String.format("2D%02d%08X", 1, pointer.memaddr);
                        }
                    }
                    break;
                case 16:
                    // Addresses 0xC0 to 0xFF use an indexed form with no PLC prefix, and the
                    // asserts expect an even address.
                    if (pointer.memaddr >= 0xC0 && pointer.memaddr <= 0xFF) { // 0xc0 = 192, 0xff = 255
                        assert (this.epnptypelen == 16);
                        assert ((pointer.memaddr % 2) == 0); // Aby sem vubec trefil, tak musi byt sude
                        // Index = (address - 128) / 2, so 0xC0 gives 32 and the read command
                        // "160120", while 0xFE gives 63.
                        int offsetadresy = (pointer.memaddr - 128); // 128 = 0x80
                        assert (offsetadresy % 2 == 0);
                        int index = offsetadresy / 2;
                        if (direction == DataMem.DIRECTION.ReadData) {
                            cs_cmd = String.format("1601%02X", index);
                        } else {
                            cs_cmd = String.format("1701%02X", index);
                        }
                        cs_plc = "";
                    } else {
                        if (direction == DataMem.DIRECTION.ReadData) {
                            if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                                cs_cmd = String.format("44%04X", pointer.memaddr);
                            } else {
                                cs_cmd = String.format("2E%02d%08X", 1, pointer.memaddr);
                            }
                        } else {
                            if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                                cs_cmd = String.format("45%04X", pointer.memaddr);
                            } else {
                                cs_cmd = String.format("2F%02d%08X", 1, pointer.memaddr);
                            }
                        }
                    }
                    break;
                case 32:
                    // Addresses 0x600 to 0x9FC use the indexed form without a PLC prefix, one
                    // index per four bytes.
                    if (pointer.memaddr >= 0x600 && pointer.memaddr <= 0x9FC) { // 0x600 = 1536, 0x9FC = 2556

                        assert (this.epnptypelen == 32);
                        assert ((pointer.memaddr % 4) == 0); // Aby sem vubec trefil, tak musi byt delitelne 4
                        int offsetadresy = (pointer.memaddr - 0x600);
                        assert (offsetadresy % 4 == 0);
                        // e.g. 0x604 gives (0x604 - 0x600) / 4 = 1 and the read command "1A0101";
                        // 0x9FC gives 255, the largest value two hex digits hold.
                        int index = offsetadresy / 4;
                        if (direction == DataMem.DIRECTION.ReadData) {
                            cs_cmd = String.format("1A01%02X", index);
                        } else {
                            cs_cmd = String.format("1B01%02X", index);
                        }
                        cs_plc = "";
                    } else {
                        if (direction == DataMem.DIRECTION.ReadData) {
                            if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                                cs_cmd = String.format("48%04X", pointer.memaddr);
                            } else {
                                cs_cmd = String.format("30%02d%08X", 1, pointer.memaddr);
                            }
                        } else {
                            if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                                cs_cmd = String.format("49%04X", pointer.memaddr);
                            } else {
                                cs_cmd = String.format("31%02d%08X", 1, pointer.memaddr);
                            }
                        }
                    }
                    break;
                case -1:// lze cist jenom jeden bit
                    // Bytes 0x200 to 0x227 are addressed by bit number instead of by byte address.
                    if (pointer.memaddr >= 0x200 && pointer.memaddr <= 0x227) { // 0x200 = 512, 0x227 = 551
                        // e.g. address 0x210 with mask 0x04 gives (528 - 512) * 8 + 2 = 130.
                        int bitaddr = (pointer.memaddr - 512) * 8 + Radix_2(this.epnpbitmask);

                        // Bit numbers 128 to 191 use the indexed form without a PLC prefix, e.g.
                        // 130 - 64 gives index 66 and the read command "180142"; all other bit
                        // numbers use the 50/51 form with four hex digits.
                        if (bitaddr >= 0x80 && bitaddr <= 0xBF) { // 0x80 = 128, 0xBF = 191
                            int index = bitaddr - M_INDEX_OFFSET;
                            if (direction == DataMem.DIRECTION.ReadData) {
                                cs_cmd = String.format("1801%02X", index);
                            } else {
                                cs_cmd = String.format("1901%02X", index);
                            }
                            cs_plc = "";
                        } else {
                            assert (bitaddr >= BIT_INDEX_MIN && bitaddr <= BIT_INDEX_MAX);
                            if (direction == DataMem.DIRECTION.ReadData) {
                                cs_cmd = String.format("50%04X", bitaddr);
                            } else {
                                cs_cmd = String.format("51%04X", bitaddr);
                            }
                        }
                    } else {
                        // Outside the bit area the short form sends both the address and the mask;
                        // the long read form sends no mask, so setValid masks its whole-byte
                        // answer instead.
                        if (direction == DataMem.DIRECTION.ReadData) {
                            if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                                cs_cmd = String.format("2A%04X%02X", pointer.memaddr, this.epnpbitmask);
                            } else {
                                cs_cmd = String.format("2C%02d%08X", 1, pointer.memaddr);
                            }
                        } else {
                            if ((pointer.memaddr > 0) && (pointer.memaddr < 65535)) {
                                cs_cmd = String.format("2B%04X%02X", pointer.memaddr, this.epnpbitmask);
                            } else {
                                // The long write form carries the address and mask without the
                                // "01" field.
                                cs_cmd = String.format("33%08X%02X", this.pointer.memaddr, this.epnpbitmask);
                            }
                        }
                    }
                    break;
                default:
                    assert (false);
                    break;
            }
        }

        // Pokud je pozadavek na zapis, tak se k tomu pridava i samotna data (CS)
        if (direction == DataMem.DIRECTION.WriteData) {
            // The value is printed with two hex digits per byte of the width, and a value needing
            // more digits is refused: for 16 bits, 0x123456 prints as six digits, three bytes, 24
            // bits, so an empty string is returned.
            String textval = TransformIntToTextHex(dataBIN);
            int pocetbytu = textval.length() / 2;
            // A musi to byt podle velikosti vejit do povoleneho prostoru
            int pocetbitu = epnptypelen;
            // Bit-mode writes count as one byte.
            if (pocetbitu == -1)
                pocetbitu = 8; // Pokud je po bitech, tak se pocita, ze se bude zapisovat 1 byte jedna adresa.
            if ((pocetbytu * 8) > pocetbitu) {
                System.out.println("INTERNI CHYBA: Zapisovane cislo uz se do pozadovaneho typu nevejde");
                return "";
            }
            // With Fw400 in bit mode the value is already in the control byte, so no data follows
            // the command.
            if (!((epnptypelen == -1) && IsFw400))
                cs_data = textval; // u fw400 po bitech je zapisovana hodnota uz v ctrl
        }


        // Vytvoreni vystupu
        String epnp;
        switch (part) {
            case epnpAll:
                // e.g. PLC 1 writing the 16-bit value 0x1234 at 0x100 in the older layout gives
                // "@01*4501001234".
                epnp = cs_plc + "*" + cs_cmd + cs_data;
                break;
            case epnpPLC:
                epnp = cs_plc;
                break;
            case epnpDotaz:
                epnp = cs_cmd;
                break;
            case epnpData:
                epnp = cs_data;
                break;
            default:
                epnp = "chybakodu";
                break;
        }
        return epnp;
    }

    public void setValid(String answerEPNP) {

        // Pokud se jedna o cteni, tak se zpracuji data
        if (direction == DataMem.DIRECTION.ReadData) {
            // The answer is expected to echo the command, and the hex text after it is taken as
            // the value.
            String stringData = getDataFromAnswer(answerEPNP, false);
            dataBIN = TransformTextHexToInt(stringData);

            // Pokud se jedna o cteni po jednom bitu celym bytem (2C), tak se maskuje
            if ((epnptypelen == -1) && !((pointer.memaddr > 0) && (pointer.memaddr < 65535)) && !IsFw400)
            {
                // Applies only to long-form bit reads in the older layout, whose answer holds the
                // whole byte.
                this.dataBIN = dataBIN & epnpbitmask;
            }
            valid = true;
        } else {
            // A write returns no value, so dataBIN keeps the written value and is reported back
            // unchanged.
            valid = true;  // pokud se bude jednat o zapis, tak se to automaticky prijme jako korektni
        }

        // predani vysledku nadrazenemu DataMem
        parentDataMem.ProcessData(index, dataBIN, valid, GetEPNP(EPNPPART.epnpAll));
    }

    public void setUnvalid(String answerEPNP, boolean errorSUM, boolean isErrorString) // errorSUM rika, ze je chyba kontrolniho souctu
    {
        // With an answer, the error code comes from its text; without one, 0xFE is reported for a
        // checksum error and 0xFF otherwise.
        if (answerEPNP != null) {
            String stringError = getDataFromAnswer(answerEPNP, isErrorString);
            dataBIN = TransformTextHexToInt(stringError);
        } else {  // bez odpovedi
            if (errorSUM) {
                dataBIN = 0xFE;// chyba kontrolniho souctu
            } else
                dataBIN = 0xFF;
        }
        valid = false;

        // predani vysledku nadrazenemu DataMem
        parentDataMem.ProcessData(index, dataBIN, valid, GetEPNP(EPNPPART.epnpAll));
    }

    /**
     * For a normal answer, returns everything after the first occurrence of the command text; for
     * an error string, returns its last two characters, which TransformTextHexToInt reads as one
     * hex byte.
     */
    private String getDataFromAnswer(String answerEPNP, boolean isErrorString) {
        if (!isErrorString) {
            String epnp = GetEPNP(EPNPPART.epnpDotaz);
            return answerEPNP.substring(answerEPNP.indexOf(epnp) + epnp.length());
        }
        return answerEPNP.substring(answerEPNP.length() - 2);// answerEPNP obsahuje celou chybovou string, beru vzdycky posledni
    }

    /**
     * Empty text yields 0; any other text must be plain hex that fits in a long, or Long.parseLong
     * throws NumberFormatException.
     */
    public long TransformTextHexToInt(String data) {
        if (data.isEmpty())
            return 0;
        return Long.parseLong(data, 16);
    }

    /**
     * Pads to the width's hex digit count, e.g. width 16 builds "%04X" and 0x2A becomes "002A";
     * bit mode pads to two digits.
     */
    public String TransformIntToTextHex(long bin) {
        int pocetbitu = epnptypelen;
        if (pocetbitu == -1)
            pocetbitu = 8;
        int pocetbytu = pocetbitu / 8;
        String format = String.format("%d", pocetbytu * 2);// pocet hex znaku
        format = "%0" + format + "X";

        return String.format(format, bin);
    }
}
