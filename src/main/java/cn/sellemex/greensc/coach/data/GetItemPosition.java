/*
 * Maps an area name to a fixed index from 0 to 20 through a string switch. The order of the cases
 * sets the index, so any list indexed with the result has to keep the same order.
 */
package cn.sellemex.greensc.coach.data;

public class GetItemPosition {
    /**
     * A name that matches no case, such as an empty string, leaves index at 0, the same result as
     * "不限". A null area throws NullPointerException, because a switch on a null String does.
     */
    public static int getPosition(String area){
        int index = 0;
        switch (area){
            case "不限":
                index = 0;
                break;
            case "武侯区":
                index = 1;
                break;
            case "锦江区":
                index = 2;
                break;
            case "青羊区":
                index = 3;
                break;
            case "金牛区":
                index = 4;
                break;
            case "成华区":
                index = 5;
                break;
            case "龙泉驿区":
                index = 6;
                break;
            case "温江区":
                index = 7;
                break;
            case "新都区":
                index = 8;
                break;
            case "青白江区":
                index = 9;
                break;
            case "双流区":
                index = 10;
                break;
            case "郫县":
                index = 11;
                break;
            case "蒲江县":
                index = 12;
                break;
            case "大邑县":
                index = 13;
                break;
            case "金堂县":
                index = 14;
                break;
            case "新津县":
                index = 15;
                break;
            case "都江堰市":
                index = 16;
                break;
            case "彭州市":
                index = 17;
                break;
            case "邛崃市":
                index = 18;
                break;
            case "崇州市":
                index = 19;
                break;
            case "简阳市":
                index = 20;
                break;

        }

        return index;
    }
}
